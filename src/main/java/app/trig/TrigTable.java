package app.trig;

//! Contient les variables nécessaires au calcul des fonctions trigonométriques
public class TrigTable {

	//! Les valeurs précalculées (cosinus x1000, par pas de 10 degrés)
	private static final int[] COS_TABLE = {
		1000, 985, 940, 866, 766, 643, 500, 342, 174, 0
	};

	//! Les fonctions privées servant au calcul d'une fonction trigonométrique
	private static final int tableValue(int x, boolean sine) {
		
		// x must be within 0..89. Index picks the 10-degree entry and r the degrees past it.
		int index = x / 10;
		int r = x % 10;
		int next;
		
		if (sine) {
			// For sine the table is read backwards, using sin(x) = cos(90 - x).
			index = COS_TABLE.length - index - 1;
			next = index - 1;
		} else {
			next = index + 1;
		}
		
		if(r == 0)
			return COS_TABLE[index];

		return interpolate(index, next, r);
	}

	//! Les méthodes privées appellées par les fonctions de traitement
	private static final int interpolate(int index, int next, int r) {

		// The step is divided by 10 before multiplying, so each degree moves by a truncated tenth;
		// e.g. cos 35: 866 + (-100/10)*5 = 816.
		return COS_TABLE[index] + (((COS_TABLE[next] - COS_TABLE[index]) / 10) * r);
	}
	
	//! La fonction servant à calculer le cosinus d'un angle en degrés
	public static final int cos(int angle) {

		// Angles outside 0..359 throw IllegalArgumentException, so callers must reduce angles
		// first.
		if(angle >= 0 && angle < 90)
			return(tableValue(angle, false));
		if(angle >= 90 && angle < 180)
			return(-tableValue(180 - angle, false));
		if(angle >= 180 && angle < 270)
			return(-tableValue(angle - 180, false));
		if(angle >= 270 && angle < 360)
			return(tableValue(360 - angle, false));
		
		throw new IllegalArgumentException();
	}

	//! La fonction servant à calculer le sinus d'un angle en degrés
	public static final int sin(int angle) {

		if(angle >= 0 && angle < 90)
			return(tableValue(angle, true));
		if(angle >= 90 && angle < 180)
			return(tableValue(180 - angle, true));
		if(angle >= 180 && angle < 270)
			return(-tableValue(angle - 180, true));
		if(angle >= 270 && angle < 360)
			return(-tableValue(360 - angle, true));
		
		throw new IllegalArgumentException();
	}

	//! Le cosinus d'un angle en degrés multiplié par scale
	public static final int cosScaled(int angle, int scale) {

		// scale * cos is computed before dividing, so a scale above about 2.1 million overflows
		// int.
		return ((scale * cos(angle)) / 1000);
	}

	//! Le sinus d'un angle en degrés multiplié par scale
	public static final int sinScaled(int angle, int scale) {

		return ((scale * sin(angle)) / 1000);
	}
};
