package app.lecture.perso;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pilotage de l'affichage pour le lecteur :
 *
 * - boutonsVolume : quand actif, les touches volume haut/bas ne font rien côté Android
 *   et remontent juste au JS.
 * - ecranAllume : empêche la mise en veille de l'écran.
 * - luminosite : règle la luminosité de la fenêtre (auto tant que rien n'est réglé).
 * - orientation : imposer portrait / paysage / laisser l'appareil décider.
 */
@CapacitorPlugin(name = "Affichage")
public class AffichagePlugin extends Plugin {

    /** Capture des touches volume active ou non, lue par MainActivity. */
    static volatile boolean volumeActif = false;
    /** Instance vivante, pour que MainActivity lui renvoie la touche. */
    static AffichagePlugin instance;

    /**
     * MainActivity forwards keys only when this instance is non-null.
     */
    @Override public void load() { instance = this; }

    /** Active ou coupe la capture des touches volume. */
    @PluginMethod
    public void boutonsVolume(PluginCall call) {
        // Written on the plugin call thread and read by MainActivity on the UI thread when a key
        // arrives; volatile makes the new value visible there. A missing "actif" turns capture
        // off.
        volumeActif = call.getBoolean("actif", false);
        call.resolve();
    }

    /** Remonte au JS une pression de touche volume. */
    void boutonVolume(boolean haut) {
        JSObject donnees = new JSObject();
        donnees.put("sens", haut ? "haut" : "bas");
        notifyListeners("volume", donnees);
    }

    /** Maintient l'écran allumé (ou le rend au réglage habituel de l'appareil). */
    @PluginMethod
    public void ecranAllume(PluginCall call) {
        boolean allume = call.getBoolean("actif", false);
        // Window flags are changed on the UI thread, and the call resolves only after the flag is
        // set.
        getActivity().runOnUiThread(() -> {
            if (allume) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    /** Niveau de luminosité demandé (0.02 à 1), ou -1 pour rendre la main au réglage global. */
    private float luminosite = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

    /** Règle la luminosité de la fenêtre, et la réapplique au retour au premier plan. */
    @PluginMethod
    public void luminosite(PluginCall call) {
        double niveau = call.getDouble("valeur", -1.0);
        // Any negative value, including the default -1 when "valeur" is absent, hands brightness
        // back to the system. Other values are clamped to 0.02..1, so 0 becomes 0.02 and 1.5
        // becomes 1.
        luminosite = niveau < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                                : (float) Math.max(0.02, Math.min(1.0, niveau));
        // The level is stored before it is applied, so handleOnResume reapplies the latest request
        // and not an older one.
        getActivity().runOnUiThread(() -> { appliquer(luminosite); call.resolve(); });
    }

    // En arrière-plan, la luminosité revient au réglage du système ; au retour au premier
    // plan, on réapplique le réglage demandé.
    @Override
    protected void handleOnPause() { appliquer(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE); }

    @Override
    protected void handleOnResume() { appliquer(luminosite); }

    private void appliquer(float valeur) {
        // Changing the attributes object alone does not update the window; setAttributes has to be
        // called for the change to take effect.
        WindowManager.LayoutParams attributs = getActivity().getWindow().getAttributes();
        attributs.screenBrightness = valeur;
        getActivity().getWindow().setAttributes(attributs);
    }

    /** Impose la rotation de l'écran : portrait, paysage, ou choix de l'appareil. */
    @PluginMethod
    public void orientation(PluginCall call) {
        String mode = call.getString("mode", "auto");
        final int lock;
        if ("portrait".equals(mode)) {
            lock = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        } else if ("paysage".equals(mode)) {
            lock = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        } else {
            // Any other mode, including a missing one, lets the device choose. The USER_ variants
            // still allow the reversed portrait or landscape direction.
            lock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        getActivity().runOnUiThread(() -> {
            getActivity().setRequestedOrientation(lock);
            call.resolve();
        });
    }
}
