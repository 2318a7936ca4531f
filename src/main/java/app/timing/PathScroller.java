package app.timing;

import app.game.RoadScene;
import app.game.SettingsStore;

public class PathScroller {
	
	private final RoadScene session;
	
	//! La distance totale parcourue (x4 pour une distance réelle)
	public int distance;
	
	//! Le nombre d'étapes pour cette route
	public int step;
	
	//! La vitesse de la route
	public int velocity;
	
	/*! \brief Le décalage latéral de la route
	 *	\note Reste compris entre -tolerance et tolerance
	 */
	public int offset;
	
	/*! \brief Le pas dont offset varie à chaque mise à jour
	 *	\note Change de signe quand offset atteindrait une borne (voir 'update')
	 */
	public int drift;
	
	/*! \brief L'angle du segment de route actuellement visité
	 *	\note Interpolé entre les deux points du segment
	 */
	private int angle;
	
	 //! L'index du segment de route actuellement visité
	private int index;
	 //! L'index de l'étape actuelle dans le segment de route en cours
	private int elapsed;
	 //! L'écart entre les étapes parcourues et la position de la session
	private int delta;
	 //! Le seuil de vitesse au-delà duquel les virages ralentissent
	 private int threshold;
	//! Ajustement de l'intervalle d'accélération
	public int bias;
	
	public int baseline;
	
	public int animFrame;
	
private int interval;
	
	public static int maxStep;
	
	//! La vitesse maximale de ce niveau
	public static int speedCap;
	
	//! Le décalage maximum possible
	public static int tolerance;
	
	public static int[] track;
	
	// Variables temporaires
	private int cursor;
	private int x0, y0, x1, y1;
	private int dx, dy;
	private int tNorm;
	private int nextOffset;
	
	public PathScroller(RoadScene session) {
		this.session = session;
	}
	
	//! Réinitialise les variables servant au défilement
	public final void reset() {
		index = 0;
		elapsed = 0;
		baseline = 0;
		velocity = 0;
		step = 0;
		// A larger difficulty shortens the interval, so speed above 10 rises on more frames; e.g.
		// difficulty 1 with bias 0 gives 3. The sum must not be zero, since update takes frame
		// modulo it.
		interval = 4 - SettingsStore.difficulty + bias;
		
		// etapes actuelles
		step = (distance >> 2) / session.laneCount;
	}
	
	//! Défile la route
	/*!	\brief Défile la route
	 *	\param frame le nombre de frames jouées jusqu'alors
	 */
	public final void update(int frame) {
		// Incrémente la variable temporaire de temps
		elapsed += velocity;
		
		// Obtient l'information de route pour ce segment
		loadSegment();
		
		// Accélére éventuellement la vitesse (en deca de speedCap uniquement)
		if (velocity < 10) {
			// Below 10 the speed rises every frame. Above 10 it rises only every interval frames,
			// and never past speedCap.
			velocity++;
		} else if (velocity < speedCap) {
			
			// à intervalles différentes selon la difficulté
			if (frame % interval == 0)
				velocity++;
		}
		
		// Ralentit si l'angle de la route est trop élevé et que la vitesse 
		// est supérieure au seuil.
		if (velocity > threshold && frame % 2 == 0) {
			if (angle > 90 || angle < -90) {
				velocity -= 2;
			} else if (angle > 40 || angle < -40) {
				velocity--;
			}
		}
		
		// Calcule les étapes restantes
		delta = (step % session.trackLength) -
			(session.position % session.trackLength);
		
		// incrémente la distance parcourue
		distance += velocity;
		
		// Si nous n'avons pas fini de tout parcourir, modifie le décalage
		// faisant onduler la route
		if (delta > 0 && delta < session.segmentCount) {
				
			// Change la courbe de la route
			nextOffset = offset + drift;
			
			// Offset moves only while the result stays within plus or minus tolerance. Otherwise
			// offset keeps its value for this update and drift flips sign, so the next step heads
			// back inside.
			if (nextOffset >= -tolerance 
					&& nextOffset <= tolerance)
				offset = nextOffset;
			else
				drift = -drift;
		}
		
		// Stocke les étapes pour ce segment de route
		step = (distance >> 2) / session.laneCount;
	}
	
	//! Obtient l'information de route pour la position actuelle
	/*!	\brief Obtient l'information de route pour la position actuelle
	 *	\note index contient l'index dans getTrack() du premier point de l'étape actuelle
	 *	\note elapsed contient le temps passé dans le segment actuel
	 */
	private void loadSegment() {

		cursor = index;
		// Reads two points from index. Since index advances by 2, the end point of one segment is
		// the start of the next, so track is a chain of x,y pairs.
		x0 = session.getTrack()[cursor++];
		y0 = session.getTrack()[cursor++];
		x1 = session.getTrack()[cursor++];
		y1 = session.getTrack()[cursor++];
		
		dx = x1 - x0;
		dy = y1 - y0;
		
		// Position dans le segment actuel (elapsed est compté en quarts)
		tNorm = elapsed >> 2;
		// Interpolates y linearly along x; e.g. y0=0, y1=60, dx=20, tNorm=5 gives 15. Consecutive
		// x values must differ, or this divides by zero.
		angle = y0 + ((dy * tNorm) / dx);
		
		// At most one segment is passed per call. The leftover quarters carry into the next
		// segment.
		if (tNorm >= dx) {
			// Si le segment est terminé, passe au prochain segment
			index += 2;
			// Elapsed counts quarters, so this removes exactly the finished segment; e.g. dx=20
			// removes 80.
			elapsed -= (dx << 2);
			
			// loop (reset)
			if (index == session.getTrack().length - 2) {
				// When the start point is the final pair, no end point follows it, so the walk
				// wraps to the first pair.
				index = 0;
			}
		}
	}
	
	public final void setThreshold(int t) {
		// Depends on speedCap being set before this call.
		threshold = speedCap - t;
	}
}
