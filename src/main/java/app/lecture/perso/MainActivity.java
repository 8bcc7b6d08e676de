package app.lecture.perso;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.textclassifier.TextClassifier;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(PartageEntrantPlugin.class);
        registerPlugin(AffichagePlugin.class);
        registerPlugin(DossierSauvegardePlugin.class);
        // Modules propres à la variante.
        for (Class<? extends Plugin> module : PluginsVariante.liste()) registerPlugin(module);
        super.onCreate(savedInstanceState);
        // Aucun classificateur de texte dans le WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getBridge() != null) {
            getBridge().getWebView().setTextClassifier(TextClassifier.NO_OP);
        }
    }

    // Quand la capture est active, les touches volume sont remontées au plugin et
    // n'atteignent pas le système.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int touche = event.getKeyCode();
        if (AffichagePlugin.volumeActif && AffichagePlugin.instance != null
                && (touche == KeyEvent.KEYCODE_VOLUME_UP || touche == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AffichagePlugin.instance.boutonVolume(touche == KeyEvent.KEYCODE_VOLUME_UP);
            }
            // Both the press and the release are consumed so the system volume never changes. Only
            // ACTION_DOWN is forwarded, and key repeats while held also arrive as ACTION_DOWN, so
            // each one sends another event.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
