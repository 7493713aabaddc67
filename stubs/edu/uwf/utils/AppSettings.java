/*
 * Stand-in for the outside settings class edu.uwf.utils.AppSettings, which no package registry
 * serves. It keeps the program's settings in settings.properties in the settings folder, with only
 * the members that the program calls.
 */
package edu.uwf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AppSettings
{
    public static final String SETTINGS_FILE = "settings.properties";
    public static final String WORKING_DIRECTORY_KEY = "workingDirectory";

    public AppSettings(File folder) throws IOException
    {
        _folder = folder;
        _folder.mkdirs();
        File file = new File(_folder, SETTINGS_FILE);
        if (file.exists())
        {
            FileInputStream in = new FileInputStream(file);
            _props.load(in);
            in.close();
        }
    }

    public Object get(String key)
    {
        return _props.getProperty(key);
    }

    /**
     * Stores the value's text under key; a null value removes the key.
     */
    public void put(String key, Object value)
    {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, value.toString());
    }

    /**
     * The folder where the program keeps the files it writes; the settings folder until the user
     * picks another.
     */
    public String getWorkingDirectory()
    {
        return _props.getProperty(WORKING_DIRECTORY_KEY, _folder.getPath());
    }

    public void save() throws IOException
    {
        FileOutputStream out = new FileOutputStream(new File(_folder, SETTINGS_FILE));
        _props.store(out, "Security settings");
        out.close();
    }

    private File _folder;
    private Properties _props = new Properties();
}
