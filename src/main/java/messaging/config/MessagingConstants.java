package messaging.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * MessagingConstants holds some messaging related constants
 */
public class MessagingConstants {
    /**
     * sdkVersion is the current messaging version
     */
    public static String sdkVersion = "3.1.124.0";

    /**
     * moduleName is the current module name
     */
    public static String moduleName = "MESSAGING_MODULE";

    /**
     * The names are lower-cased with Locale.ENGLISH so the set does not depend on the device
     * locale. Under a Turkish locale "BAIDU" would otherwise get a dotless i. Lookups must use
     * lower-case names. final fixes only the reference, and the set itself stays mutable.
     */
    public static final Set<String> supportedProviders = buildProviderSet();

    public static Set<String> buildProviderSet(){
        Set<String> providerSet = new HashSet<>();
        providerSet.add("FCM".toLowerCase(Locale.ENGLISH));
        providerSet.add("GCM".toLowerCase(Locale.ENGLISH));
        providerSet.add("LS".toLowerCase(Locale.ENGLISH));

        providerSet.add("BAIDU".toLowerCase(Locale.ENGLISH));

        return providerSet;
    }
}
