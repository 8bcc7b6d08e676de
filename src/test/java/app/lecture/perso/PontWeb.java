package app.lecture.perso;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.textclassifier.TextClassifier;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Le côté web, joué comme le fait native-bridge.js de Capacitor : un message JSON posté à
 * l'interface JavaScript du pont (androidBridge), et les réponses que le pont évalue dans le
 * WebView (window.Capacitor.fromNative(...)).
 */
final class PontWeb {

    /**
     * Garde chaque script évalué dans le WebView, là où Robolectric ne garde que le dernier, et
     * le classificateur de texte, que Robolectric ne garde pas.
     */
    @Implements(WebView.class)
    public static class WebViewEnregistreur extends ShadowWebView {
        private TextClassifier classificateur;

        @Implementation
        protected void setTextClassifier(TextClassifier classificateur) {
            this.classificateur = classificateur;
        }

        @Implementation
        protected TextClassifier getTextClassifier() {
            return classificateur;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, rappel);
        }
    }

    private static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
    private static final String REPONSE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controleur;
    final MainActivity activite;
    private final MessageHandler pont;
    private int numero;

    private PontWeb(ActivityController<MainActivity> controleur) {
        this.controleur = controleur;
        activite = controleur.get();
        pont = (MessageHandler) shadowOf(activite.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
    }

    /** Démarre MainActivity comme l'hôte le fait, avec l'intent donné. */
    static PontWeb demarrer(Intent intent) {
        SCRIPTS.clear();
        // Robolectric n'a pas de fournisseur de WebView : le pont demande sa version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new PontWeb(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Poste l'appel d'une méthode de plugin et renvoie son id de rappel. */
    String poster(String plugin, String methode, String options) throws JSONException {
        String id = "appel" + (++numero);
        pont.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", methode).put("options", new JSONObject(options))
                .put("type", "message").toString());
        return id;
    }

    /** Appelle une méthode de plugin et renvoie sa réponse : success, data ou error. */
    JSONObject appeler(String plugin, String methode, String options) throws Exception {
        return attendre(poster(plugin, methode, options), 1).get(0);
    }

    /** Écoute un événement d'un plugin ; les événements arrivent sous l'id renvoyé. */
    String ecouter(String plugin, String evenement) throws Exception {
        String id = poster(plugin, "addListener", "{\"eventName\":\"" + evenement + "\"}");
        laisserTourner();
        return id;
    }

    /** Les réponses reçues sous cet id, une fois que tout ce qui attendait a tourné. */
    List<JSONObject> reponses(String id) throws JSONException {
        laisserTourner();
        List<JSONObject> trouvees = new ArrayList<>();
        synchronized (SCRIPTS) {
            for (String script : SCRIPTS) {
                if (!script.contains("\"callbackId\":\"" + id + "\"")) continue;
                trouvees.add(new JSONObject(script.substring(REPONSE.length(), script.length() - 1)));
            }
        }
        return trouvees;
    }

    /** Attend (5 s au plus) qu'au moins ce nombre de réponses soient arrivées sous cet id. */
    List<JSONObject> attendre(String id, int nombre) throws Exception {
        long limite = System.currentTimeMillis() + 5000;
        List<JSONObject> trouvees = reponses(id);
        while (trouvees.size() < nombre && System.currentTimeMillis() < limite) {
            Thread.sleep(10);
            trouvees = reponses(id);
        }
        if (trouvees.size() < nombre) throw new AssertionError("Pas de réponse sous " + id);
        return trouvees;
    }

    static void laisserTourner() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
}
