/*
 * Holds SQL text as public static strings and string arrays for building SQLite cache tables;
 * nothing here executes them, so a caller runs each array's statements in order against a
 * database. Order inside an array matters: a CREATE TABLE has to run before any INSERT into that
 * table. The tables tb_servicediscovery, tb_policy and tb_custompolicy are declared identically in
 * both coreStatements and appStatements. Because those CREATE TABLE statements carry no IF NOT
 * EXISTS clause, the two arrays cannot both run against the same database without the second
 * CREATE of a repeated table failing.
 */
package app.cache.db;

/**
 * This class contains the list of Database queries used to create the database
 * in cache.
 **/
public class DatabaseSchema {

    /**
     * Creates eighteen tables and then inserts three tb_keystore rows, so those INSERTs have to
     * stay after the tb_keystore CREATE TABLE. The UNIQUE and PRIMARY KEY columns (for example
     * mac_address, nwid, name, packagename, deviceid, cmdunqid, app_id, networkid, appid) reject a
     * second plain INSERT with the same value, so writers to those tables must update or replace
     * instead. In tb_keystore, every column after app_id has no declared type, so SQLite keeps
     * each value as given; the quoted '1000' and '6' are stored as text, not integers. The three
     * seeded rows need distinct app_id values to satisfy that table's UNIQUE constraint.
     */
    public static String[] coreStatements ={
            // create cache table for current environment Information
            "CREATE TABLE tb_environment(env TEXT);",

            // Create cache table for CDC devices
           "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT,host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT,raw_dhcpvendorname TEXT,extendedjson TEXT);",
           
           // Created cache table for CDC discovery data
           "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",
           
           //Created cache table for CDC network map
            "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",
            
            //Created cache table for CDC properties
            "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
            
                  // Created cache table for init properties
            "CREATE TABLE tb_initproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
            
             //Create table sharedcid table, stores the package name, cid value and lastupdated
            "CREATE TABLE tb_sharedcid(packagename TEXT UNIQUE, cid TEXT ,lastupdated TEXT,value TEXT);",
            
            // CSP event cache
            "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",

            // Create device info
            "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT, PRIMARY KEY (deviceid));",

            // NonceTable for device info
            "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",

            // Messages
            "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",

            // key store
            "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",
          
            // networkinfo
            "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",

        // create partner values table
            "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",
            
           "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",

             // service discovery table
            "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT, etag TEXT, PRIMARY KEY (appid));",

            /* store policy configuration */
            "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT, etag TEXT, PRIMARY KEY (appId));",

            // Custom policy table
            "CREATE TABLE tb_custompolicy(appId TEXT, category TEXT, config TEXT, ttl TEXT, params TEXT, etag TEXT, respAdditionalInfo TEXT);",

            // Create default keys
            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('APP_ID_PLACEHOLDER_1', 'APP_KEY_PLACEHOLDER_1','SHARED_KEY_PLACEHOLDER_1','VENDOR_ID_PLACEHOLDER','1000','6','1','V1') ;",

            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('APP_ID_PLACEHOLDER_2', 'APP_KEY_PLACEHOLDER_2','SHARED_KEY_PLACEHOLDER_2','VENDOR_ID_PLACEHOLDER','1000','6','1','V1') ;",

            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('APP_ID_PLACEHOLDER_3', 'APP_KEY_PLACEHOLDER_1','SHARED_KEY_PLACEHOLDER_1','VENDOR_ID_PLACEHOLDER','1000','6','1','V1');"
    };

    /**
     * Reads table names from sqlite_master, the SQLite catalog, and filters out android_metadata,
     * which Android adds to its databases, and sqlite_sequence, which SQLite creates for
     * AUTOINCREMENT. What remains is one name column per table that the schema statements created.
     * The query is only a string here, so the caller that runs it decides what to do with the
     * returned names.
     */
    public static String tableListQuery = "SELECT name FROM sqlite_master WHERE type='table'"
            + "AND name != 'android_metadata' "
            + "AND name != 'sqlite_sequence';";
	
    // Event Queries.
    public static String[] eventStatements = { // Creating event tables.
        "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT, version TEXT , rawdata TEXT ,eventformat TEXT);",
        "CREATE TABLE tb_staging(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\", data TEXT, version TEXT , rawdata TEXT ,eventformat TEXT);",

            // Creating Upload table.
            "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",

            // telemetryStore
            "CREATE TABLE tb_telemetrystore(id TEXT UNIQUE, jsonvalue TEXT);"

    };

    // App and Service queries.
    public static String[] appStatements = {
            // Creating App table.
            "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",

            // AppName to configuration Data.
            "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",

            // Creating EventRegistration table.
            "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, token TEXT, intent_filter TEXT, methodname TEXT, receiver_class_name TEXT);",

            // Creating CDC Cache table.
            "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",

            // Creating CHANNEL key table
            "CREATE TABLE tb_channelkeys(appid TEXT, channelname TEXT, channelsjson TEXT, ttl text);",

            // Creating CSP event context table
            "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT,eventappid TEXT);",

            // device callback table.
            "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",

            // Creating the CDCSTORE table
            "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",

            // Create Generic CachingStore table
            "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",

             // service discovery table
            "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT, etag TEXT, PRIMARY KEY (appid));",

            /* store policy configuration */
            "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT, etag TEXT, PRIMARY KEY (appId));",

            // Custom policy table
            "CREATE TABLE tb_custompolicy(appId TEXT, category TEXT, config TEXT, ttl TEXT, params TEXT, etag TEXT, respAdditionalInfo TEXT);"


    };

    // Iac queries
    public static String[] packageStatements = {
            "CREATE TABLE 'tb_data' ( 'pkg_id' TEXT, 'key' TEXT, 'value' TEXT,'timestamp' TEXT, UNIQUE (pkg_id, key) ON CONFLICT REPLACE);",

            "CREATE TABLE 'tb_subscription' ( 'pkg_id' TEXT, 'notify_key' TEXT, 'intent_filter' TEXT, UNIQUE(pkg_id,notify_key) ON CONFLICT REPLACE)",

            "CREATE TABLE 'tb_apps' ( 'pkg_id' TEXT UNIQUE, 'timestamp' TEXT, PRIMARY KEY('pkg_id'))" };

    static {
        // Local statement list; built here but not used
        String[] legacyStatements = {"CREATE TABLE tb_environment(env);",
                "CREATE TABLE tb_cspinstrumentation(apiname TEXT, timetaken INT);",
                "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",
                "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);",
                "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",
                "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",
                "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT);",
                "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",
                "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",
                "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT);",
                "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",
                "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",
                "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT);",
                "CREATE TABLE tb_channelkeys(appid TEXT, channelsjson TEXT, ttl text);",
                "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, token TEXT, intent_filter TEXT, methodname TEXT, receiver_class_name TEXT);",
                "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",
                "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",
                "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",
                "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",
                "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT,host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT,raw_dhcpvendorname TEXT,extendedjson TEXT);",
                "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
                "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",
                "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT,eventappid TEXT);",
                "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",
                "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",
                "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",
                "CREATE TABLE tb_analytics(app_id TEXT, data TEXT);",
                "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",
                "CREATE TABLE tb_telemetrystore(id TEXT UNIQUE, jsonvalue TEXT);",
                "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('APP_ID_PLACEHOLDER_1', 'APP_KEY_PLACEHOLDER_1','SHARED_KEY_PLACEHOLDER_1','VENDOR_ID_PLACEHOLDER','1000','6','1','V1') ;",
                "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('APP_ID_PLACEHOLDER_3', 'APP_KEY_PLACEHOLDER_1','SHARED_KEY_PLACEHOLDER_1','VENDOR_ID_PLACEHOLDER','1000','6','1','V1');"};
    }

}
