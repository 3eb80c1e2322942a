// Stand-in for the img.ly photo editor's Settings: one settings model of a SettingsList, which it can reach the others through.
package ly.img.android.sdk.models.state.manager;

public abstract class Settings {

    SettingsList settingsList;

    public <T extends Settings> T getSettingsModel(Class<T> stateClass) {
        return settingsList.getSettingsModel(stateClass);
    }
}
