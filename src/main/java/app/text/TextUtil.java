package app.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/* ROUTINES DE TEXTE
 */

//! Classe utilitaire pour la gestion du texte
public class TextUtil {

	/*!	\brief Complète une chaine de caractère avec un caractère spécifique
	*
	*	\param s la chaine où ajouté les caractères
	*	\param suffix la chaine ajoutée à la fin
	*	\param width la largeur cible
	*	\param f la police d'écriture
	*	\param c le caractère remplissant
	*  \return la nouvelle chaine remplie
	*/
	public static final String padTo(String s, String suffix, int width, Font f, char c){

		StringBuffer sb = new StringBuffer(s);
		int suffixWidth = f.stringWidth(suffix);
		// Stops at the first length where text plus suffix reaches width, so the result can pass
		// width by less than one c. Text already that wide gets no fill.
		for (;f.stringWidth(sb.toString()) + suffixWidth < width; sb.append(c));

		sb.append(suffix);
		return sb.toString();
	}

	/*!	\brief Découpe une chaine dans un tableau selon une taille de fenêtre
	*
	*	\param s la chaine à découper
	*	\param f la police d'écriture
	*	\param maxWidth la largeur cible
	* \return la chaine découpée aux espaces
	*/
	public final static String[] wrap(String s, Font f, int maxWidth) {
		Vector vstrings = new Vector();
		StringBuffer aStr = new StringBuffer();

		int lastBreak = 0, charsToRemove = 0;
		for (int i = 0; i < s.length(); ) {
			// Width is checked before the next char is appended, so the buffer can exceed maxWidth
			// by one char before it is cut.
			if (f.stringWidth(aStr.toString()) > maxWidth) {
				// The string is wider than allowed, so we take
				// action depending on if there was a last break
				if (lastBreak > 0) {
					// Drops the chars after the last space and rescans from just past that space.
					charsToRemove = i - lastBreak;
					vstrings.addElement(aStr.toString().substring(0, aStr.length() - charsToRemove).trim());
					i = lastBreak + 1;
				} else {
					// We will need to insert a character break, defined
					// by this last character
					i--;
					// With no space, the line keeps all but its last char. Stepping i back makes
					// that char start the next line.
					vstrings.addElement(aStr.toString().substring(0, aStr.length() - 1).trim());
				}
				aStr.delete(0, aStr.length());
				lastBreak = 0;
			} else {
				char c = s.charAt(i);
				if (c == '\n') {
					// A hard line break
					vstrings.addElement(aStr.toString().trim());
					aStr.delete(0, aStr.length());
					lastBreak = 0;
				} else {
					// Not only should we append, we should also
					// remember if the last character was a white
					// space
					aStr.append(c);
					if (c == ' ') {
						lastBreak = i;
					}
				}
				i++;
			}
		}
		// Add a last string
		if (aStr.length() > 0) {
			vstrings.addElement(aStr.toString().trim());
		}
		// Put things back to a String array
		String [] strings = null;
		// Returns null, not an empty array, when s yields no lines; e.g. for an empty string.
		if (vstrings.size() > 0) {
			strings = new String[vstrings.size()];
			vstrings.copyInto(strings);
		}
		return strings;
	}

	/*!	\brief Sépare les chaines selon les retours à la ligne
	*
	*	\param s la chaine à diviser
	* \return une copie des sous-chaines
	*/
	public final static String[] splitLines(String s) {
		Vector vstrings = new Vector();
		StringBuffer aStr = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				// A hard line break
				vstrings.addElement(aStr.toString());
				aStr.delete(0, aStr.length());
			} else {
				aStr.append(c);
			}
		}

		// Add a last string
		if (aStr.length() > 0) {
			vstrings.addElement(aStr.toString());
		}
		// Put things back to a String array
		String [] strings = null;
		if (vstrings.size() > 0) {
			strings = new String[vstrings.size()];
			vstrings.copyInto(strings);
		}
		return strings;
	}

	//! Formatte un temps de millisecondes en minutes:secondes:centièmes
	/*!	\brief Formatte un temps de millisecondes en minutes:secondes:centièmes
	*
	* \param timems le temps a convertir
	* \return le temps formatté
	*/
	public static final String formatTime(int timems) {
		// Minutes
		int minutes = timems / (60 * 1000);
		
		// Secondes
		int seconds = (timems - minutes * 60 * 1000) / 1000;
		
		// Centièmes de seconde
		int hundredths = (timems - (minutes * 60 * 1000) - (seconds * 1000))
			/ 10;
		
		// For example, 83456 ms gives 1 minute, 23 seconds and 45 hundredths, formatted 01:23:45.
		StringBuffer sb = new StringBuffer();
		appendTwoDigits(minutes, sb);
		sb.append(":");
		appendTwoDigits(seconds, sb);
		sb.append(":");
		appendTwoDigits(hundredths, sb);
		return sb.toString();
	}

	//! Formatte un nombre sur 2 chiffres
	public static final void appendTwoDigits(int a, StringBuffer sb) {
		if (a < 10) {
			// Pads only to two digits. Values of 100 or more print all their digits.
			sb.append(0);
		}
		sb.append(a);
	}
}
