/*
 * Keeps a ResourceBundle for one base name and locale, and fills message patterns from it with
 * MessageFormat. The bundle is loaded in the constructor and reloaded whenever setLocale is
 * called. An unknown key makes ResourceBundle.getString throw MissingResourceException. The String
 * overloads reject null arguments before wrapping them in an array.
 */
package bellano.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads strings from a resource bundle and formats them.
 */
public class LocalizedMessages {

	protected Locale locale;
	protected ResourceBundle bundle;
	
	private String baseName;
	
	public LocalizedMessages (String baseName) {
		this (baseName, Locale.getDefault ());
	}
	
	
	public LocalizedMessages (String baseName, Locale locale) {
	
		if (baseName == null) {
			throw new IllegalArgumentException ("baseName == null");
		}
		
		this.baseName = baseName;
		// If no bundle matches, the exception from setLocale makes construction fail.
		setLocale (locale);
	
	}
	
	public Locale getLocale () {		
		return locale;	
	}
	
	
	public void setLocale (Locale locale) throws MissingResourceException {
	
		if (locale == null) {
			throw new IllegalArgumentException ("locale == null");
		}
		
		// The locale is assigned before loading, so a failed getBundle leaves the new locale
		// paired with the previous bundle.
		this.locale = locale;
		
		bundle = ResourceBundle.getBundle (baseName, locale);
	
	}
	
	public String getString (String key) {
	
		if (bundle == null) {
			return null;
		}
		
		return bundle.getString (key);
		
	}
	
	
	public String format (String key, Object [] arguments) {
	
		String value = getString (key);
		
		if (value == null) {
			return null;
		}
		
		// For example, the pattern "{0} of {1}" with {"2", "5"} gives "2 of 5".
		return MessageFormat.format (value, arguments);
		
	}
	
	
	public String format (String key, String argument) {
		if (argument != null) {
			return format (key, new Object [] { argument });		
		}

		throw new IllegalArgumentException ("argument == null");	
	}
	
	
	public String format (String key, String argument0, String argument1) {
	
		if (argument0 == null) {
			throw new IllegalArgumentException ("argument0 == null");
		}
		
		if (argument1 == null) {
			throw new IllegalArgumentException ("argument1 == null");
		}
		
		return format (key, new Object [] { argument0, argument1 });
	
	}

}
