/*
 * Process-wide static state shared by every command. Login sets the session token and account id,
 * and the listing commands fill a map from display names to ids that later steps read back by
 * name.
 */
import java.util.HashMap;
import java.util.Map;

public class AccountData {
    private static String token;
    private static String accountId;
    private static String tokenFile = "tok.txt";
    /**
     * Keys are display names or names with suffixes such as "_env" or "_serviceId". A repeated key
     * overwrites the earlier id.
     */
    private static Map<String, String> id = new HashMap<String, String>();

    public static String getToken(){
        return token;
    }

    public static void setToken(String token){
        AccountData.token = token;
    }


    public static String getAccountId(){
        return accountId;
    }


    public static void setAccountId(String accountId){
        AccountData.accountId = accountId;
    }

    public static String getTokenFile(){
        return tokenFile;
    }


    public static void addId(String key, String value){
        id.put(key,value);
    }

    public static String getId(String key){
        return id.get(key);
    }
}
