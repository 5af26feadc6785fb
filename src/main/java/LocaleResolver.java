/**
 * Picks an index into a list of locale codes, steered by the Force-Locale application property and
 * the device's microedition.locale. An absent or too-short value uses device detection, and "menu"
 * returns a device match encoded as -1 - index. "auto-xx" tries the device and then the xx prefix,
 * while any other value tries itself and then the device. A result of -1 means no match.
 */
public final class LocaleResolver {

	public static int resolveLocale(String[] locales, int defaultIndex) {

		if (locales.length == 1) {
			return 0;
		}

		String forcedLocale = Arkanoid.app.getAppProperty("Force-Locale");
		int mode;
		int matchedIndex = defaultIndex;
		if (forcedLocale == null) {

			mode = 2;
		} else if ((forcedLocale = forcedLocale.toLowerCase().trim()).length() < 2) {

			mode = 2;
		} else if (forcedLocale.equals("menu")) {

			mode = 1;
		} else if (forcedLocale.startsWith("auto-")) {

			mode = 3;
			forcedLocale = forcedLocale.substring(5);
		} else {

			mode = 4;
		}

		// Entries longer than two characters whose language prefix no other entry shares are cut
		// to that prefix in the caller's array, e.g. {"en-us", "fr"} becomes {"en", "fr"}.
		for (int i = 0; i < locales.length; i++) {
			if (locales[i].length() > 2) {
				String languageCode = locales[i].substring(0, 2);
				boolean unique = true;
				for (int j = 0; j < locales.length; j++) {
					if (i != j && locales[j].startsWith(languageCode)) {
						unique = false;
						break;
					}
				}
				if (unique) {
					locales[i] = languageCode;
				}
			}
		}

		if (mode == 2 || mode == 3 || mode == 1) {
			matchedIndex = detectSystemLocale(locales);

			if (mode == 1 && matchedIndex > -1) {
				matchedIndex = -1 - matchedIndex;
			}
		}

		if (mode == 4 || (mode == 3 && matchedIndex == -1)) {
			for (int i = 0; i < locales.length; i++) {
				if (forcedLocale.startsWith(locales[i])) {
					matchedIndex = i;
					break;
				}
			}
		}

		if (mode == 4 && matchedIndex == -1) {
			matchedIndex = detectSystemLocale(locales);
		}

		return matchedIndex;
	}

	private static int detectSystemLocale(String[] locales) {
		int result = -1;
		String systemLocale;
		if ((systemLocale = System.getProperty("microedition.locale")) != null) {
			int length;
			String shortSystemLocale;
			if ((length = (shortSystemLocale = systemLocale.toLowerCase().trim()).length()) < 2) {
				return -1;
			}
			for (int i = 0; i < locales.length; i++) {
				/* A system locale that is only the prefix of a longer entry counts as no match */
				if (locales[i].length() > length && locales[i].startsWith(shortSystemLocale)) {
					return -1;
				} else if (shortSystemLocale.startsWith(locales[i])) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
}
