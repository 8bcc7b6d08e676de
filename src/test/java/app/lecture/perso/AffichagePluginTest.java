package app.lecture.perso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AffichagePluginTest {

    private PontWeb web;

    @Before
    public void demarrer() {
        web = PontWeb.demarrer(new Intent(Intent.ACTION_MAIN));
    }

    private void appeler(String methode, String options) throws Exception {
        assertTrue(web.appeler("Affichage", methode, options).getBoolean("success"));
    }

    /** Appuie puis relâche la touche ; vrai si l'activité a gardé les deux. */
    private boolean presser(int touche) {
        return web.activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, touche))
                & web.activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, touche));
    }

    @Test
    public void boutonsVolumeRemontentAuCoteWeb() throws Exception {
        String ecoute = web.ecouter("Affichage", "volume");
        appeler("boutonsVolume", "{\"actif\":true}");
        assertTrue(presser(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(presser(KeyEvent.KEYCODE_VOLUME_DOWN));
        List<JSONObject> evenements = web.attendre(ecoute, 2);
        assertEquals("haut", evenements.get(0).getJSONObject("data").getString("sens"));
        assertEquals("bas", evenements.get(1).getJSONObject("data").getString("sens"));

        appeler("boutonsVolume", "{\"actif\":false}");
        presser(KeyEvent.KEYCODE_VOLUME_UP);
        appeler("boutonsVolume", "{\"actif\":true}");
        appeler("boutonsVolume", "{}");
        presser(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, web.reponses(ecoute).size());
    }

    @Test
    public void ecranAllumePoseEtRetireLeDrapeau() throws Exception {
        appeler("ecranAllume", "{\"actif\":true}");
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, drapeaux());
        appeler("ecranAllume", "{\"actif\":false}");
        assertEquals(0, drapeaux());
    }

    private int drapeaux() {
        return web.activite.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    @Test
    public void luminositeBorneeEtRenduePendantLaPause() throws Exception {
        appeler("luminosite", "{\"valeur\":0}");
        assertEquals(0.02f, luminosite(), 1e-6);
        appeler("luminosite", "{\"valeur\":1.5}");
        assertEquals(1f, luminosite(), 1e-6);
        appeler("luminosite", "{\"valeur\":-0.5}");
        assertEquals(-1f, luminosite(), 1e-6);
        appeler("luminosite", "{\"valeur\":0.5}");
        web.controleur.pause();
        assertEquals(-1f, luminosite(), 1e-6);
        web.controleur.resume();
        assertEquals(0.5f, luminosite(), 1e-6);
        appeler("luminosite", "{}");
        assertEquals(-1f, luminosite(), 1e-6);
    }

    private float luminosite() {
        return web.activite.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void orientationSelonLeMode() throws Exception {
        appeler("orientation", "{\"mode\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, web.activite.getRequestedOrientation());
        appeler("orientation", "{\"mode\":\"paysage\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, web.activite.getRequestedOrientation());
        appeler("orientation", "{\"mode\":\"retourne\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, web.activite.getRequestedOrientation());
        appeler("orientation", "{\"mode\":\"paysage\"}");
        appeler("orientation", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, web.activite.getRequestedOrientation());
    }
}
