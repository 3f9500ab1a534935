package com.evdero.common;

import java.util.ResourceBundle;

/**
 * The program's texts: one bundle, handed to every FXMLLoader.
 */
public class ResourceBundleHolder {

    public static ResourceBundle bundle = ResourceBundle.getBundle("messages");

    /**
     * The bundle's text for key, or the key itself when the bundle lacks it.
     */
    public static String tr(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
