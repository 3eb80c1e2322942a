// Stand-in for the img.ly photo editor's SettingsList: one instance of each settings model, made on first request.
package ly.img.android.sdk.models.state.manager;

import java.util.HashMap;
import java.util.Map;

public class SettingsList {

    private final Map<Class<?>, Settings> models = new HashMap<>();

    public <T extends Settings> T getSettingsModel(Class<T> stateClass) {
        Settings model = models.get(stateClass);
        if (model == null) {
            try {
                model = stateClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            model.settingsList = this;
            models.put(stateClass, model);
        }
        return stateClass.cast(model);
    }
}
