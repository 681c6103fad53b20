/*
 * Loads the key/value pairs of the zconf.properties asset into a map once and serves string
 * lookups from it. getConfiguration builds the shared instance lazily under a class lock; if
 * loading fails, the field is reset to null and a RuntimeException is thrown, so a later call
 * tries again.
 */
package com.bravaro.zmsetapp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class Configuration {

    private HashMap<String, String> keyMaps = new HashMap<String, String>();
    private Configuration() {}
    public static Configuration configuration = null;
    
    private void loadConfiguration(Context context) throws IOException{
        
        InputStream inputStream = context.getResources().getAssets().open("zconf.properties");
        Properties properties = new Properties();
        // The finally closes the asset stream even when parsing throws.
        try {
            properties.load(inputStream);
        } finally {
            inputStream.close();
        }
        Set<Object> keys = properties.keySet();
        for(Object k:keys){
            String key = (String) k;
            keyMaps.put(key, properties.getProperty(key));
        }
    }


    public static synchronized Configuration getConfiguration(Context context){
        if(configuration == null){
            configuration = new Configuration();
            try {
                configuration.loadConfiguration(context);
            } catch (IOException e) {
                configuration = null;
                throw new RuntimeException("Unable to load configuration file");
            }
        }
        return configuration;
    }
    /**
     * Returns null for a key absent from the file.
     */
    public String get(String key){
        return keyMaps.get(key);
    }
}
