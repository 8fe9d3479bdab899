package app.error;

import com.android.volley.Request;
import com.android.volley.VolleyError;

/** 
 * Error raised by the SDK
*/
public class ShpException extends VolleyError 
{
  /** 
   * The SDK error number 
   * 
   */
  public int errorCode;
  
  /**
   * Description for the error
   */
  public String errorMessage;
  
  public Request cause;

  /** 
   * Construct an SHPException object
   * @param errorCode the SDK error number
   */
  public ShpException(int errorCode) {
    // Only code 10001 gets a built-in message. Any other code leaves errorMessage null.
    this.errorCode = errorCode;
    
    // 10001: the SDK has not been initialized
    if (errorCode == 10001) {
      this.errorMessage = "The SDK has not been initialized, make sure to call SHPSdk.initialize() first."; 
    }
  }

  /** 
   * Construct an SHPException object
   * @param errorCode the SDK error number
   * @param errorMessage description of the exception
   */
  public ShpException(int errorCode, String errorMessage) {
    // The message is stored as given, with no default even for 10001.
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }
}
