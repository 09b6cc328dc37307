/*
 * Extracts JSON fields from raw text without a full parse. Values, single objects and arrays of
 * objects are located by substring search for the key and by brace counting.
 */
import java.util.ArrayList;

public class JsonParser {
    //extracts a integer or string value
    public static String extractValue(String response,String key){
        return extractValue(response,key,0);
    }

    /**
     * Skips past the key, the character after it and then the next colon. The value ends at the
     * first comma or closing brace, and surrounding quotes are dropped. For example, key "key" in
     * {"a":1,"key":"v","b":2} yields v. Each skip moves the search on to a later occurrence of the
     * key text.
     */
    public static String extractValue(String response,String key,int skips){
        // indexOf matches the key text anywhere, including inside a longer key or a value, and the
        // +1 steps over the key's closing quote.
        int keyEnd = response.indexOf(key) + key.length() + 1;

        for(int i=0;i<skips;i++) {
            keyEnd = response.indexOf(key,keyEnd) + key.length() + 1;
        }

        String keyRemoved = response.substring(keyEnd);
        int valueStart = keyRemoved.indexOf(":") + 1;
        String value = keyRemoved.substring(valueStart);

        int valueEnd = value.indexOf(",");
        int objectEnd = value.indexOf("}");
        if(valueEnd == -1 || (objectEnd != -1 && objectEnd < valueEnd))
            valueEnd = objectEnd;
        value = value.substring(0,valueEnd);

        if(value.charAt(0) == '"')
            value = value.substring(1,value.length()-1);
        return value;
    }

    /**
     * Returns the first brace-balanced object after the key. The count rises on each { and falls
     * on each }, and the object ends where the count returns to zero.
     */
    public static String extractJson(String response,String key){
        int keyEnd = response.indexOf(key) + key.length() + 1;

        String keyRemoved = response.substring(keyEnd);
        int valueStart = keyRemoved.indexOf("{");

        //count is 0 if brackets match
        int count = 0;
        int valueEnd = valueStart;
        for(int i=valueStart;i<keyRemoved.length();i++){
            if(keyRemoved.charAt(i) == '{')
                count++;
            else if(keyRemoved.charAt(i) == '}')
                count--;

            if(count == 0) {
                valueEnd = i + 1;
                break;
            }
        }

        String value = keyRemoved.substring(valueStart,valueEnd);
        return value;
    }

    /**
     * Collects each brace-balanced object found after the key, cutting it off and searching the
     * remaining text until no { is left.
     */
    public static ArrayList<String> extractJsonArray(String response,String key){
        int keyEnd = response.indexOf(key) + key.length() + 1;


        String keyRemoved = response.substring(keyEnd);
        int valueStart = keyRemoved.indexOf("[");

        ArrayList<String> jsonArray = new ArrayList<>();

        valueStart = keyRemoved.indexOf("{");
        while(valueStart != -1) {
            //count is 0 if brackets match
            int count = 0;
            int valueEnd = valueStart;
            for (int j = valueStart; j < keyRemoved.length(); j++) {
                if (keyRemoved.charAt(j) == '{')
                    count++;
                else if (keyRemoved.charAt(j) == '}')
                    count--;

                if (count == 0) {
                    valueEnd = j + 1;
                    break;
                }
            }
            jsonArray.add(keyRemoved.substring(valueStart, valueEnd));
            keyRemoved = keyRemoved.substring(valueEnd);
            valueStart = keyRemoved.indexOf("{");
        }

        return jsonArray;
    }
}
