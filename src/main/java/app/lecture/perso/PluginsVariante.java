package app.lecture.perso;

import com.getcapacitor.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugins propres à cette variante : la liste est vide.
 */
final class PluginsVariante {

    private PluginsVariante() {}

    /**
     * A new, empty and modifiable list is returned on every call.
     */
    static List<Class<? extends Plugin>> liste() {
        return new ArrayList<>();
    }
}
