package app.lecture.perso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.textclassifier.TextClassifier;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreLePontAvecLesTroisPlugins() throws Exception {
        PontWeb web = PontWeb.demarrer(new Intent(Intent.ACTION_MAIN));
        Bridge pont = web.activite.getBridge();
        assertNotNull(pont.getPlugin("Affichage"));
        assertNotNull(pont.getPlugin("PartageEntrant"));
        assertNotNull(pont.getPlugin("DossierSauvegarde"));
        assertSame(TextClassifier.NO_OP, pont.getWebView().getTextClassifier());
        // Le côté web joint un plugin par le pont.
        JSONObject reponse = web.appeler("PartageEntrant", "recuperer", "{}");
        assertTrue(reponse.getBoolean("success"));
        assertEquals(0, reponse.getJSONObject("data").getJSONArray("fichiers").length());
    }
}
