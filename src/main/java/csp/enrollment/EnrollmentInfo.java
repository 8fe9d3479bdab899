/*
 * Holds the enrollment state loaded from and saved to tb_deviceinfo: a token, the last enrollment
 * time in seconds, and a status string. isExpired compares the token's ttl with the current time
 * in seconds.
 */
package csp.enrollment;

import app.data.DeviceUtils2;

public class EnrollmentInfo
{
	public EnrollmentToken token;
    public long lastEnrollmentTime;
    public String enrollStatus;

	public EnrollmentInfo() {
		super();
	}
	public EnrollmentToken getToken() {
		return token;
	}
    public void setLastEnrollmentTime(long lastEnrollmentTime){
        this.lastEnrollmentTime=lastEnrollmentTime;
    }
	public void setToken(EnrollmentToken token) {
		this.token = token;
	}
    public void setEnrollStatus(String enrollStatus){
        this.enrollStatus=enrollStatus;
    }

    public String getEnrollStatus(){
        return this.enrollStatus;
    }

    public long getLastEnrollmentTime(){
        return lastEnrollmentTime;
    }

	public boolean isExpired()
	{
		// Strictly less than: with ttl 1000, the token still counts as live at time 1000 and
		// expires at 1001.
		if(token == null || token.getTtl() < DeviceUtils2.getCurrentTimeSeconds())
		{
			return true;
		}
		return false;
	}
}
