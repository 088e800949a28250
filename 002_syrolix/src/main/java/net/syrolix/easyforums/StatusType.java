/*
 * Supplies the three fixed status IDs Active (-1), Read_Only (-2) and Hidden (-3), stored as
 * system values whose labels come from the i18n resolver. ForumDataServiceImpl stores these ints
 * in its status columns and falls back to Active when none is found.
 */
package net.syrolix.easyforums;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** class to hold possible values for forum statuses: active, read_only or hidden.
*/

@Named
public class StatusType extends IndexedType {

    private final I18nResolver i18nResolver_m;
    private boolean initialised_m = false;
    public static int Active = -1;
    public static int Read_Only = -2;
    public static int Hidden = -3;

    private final Logger logger_m = LoggerFactory.getLogger(StatusType.class);

    @Inject
    public StatusType( @ComponentImport PluginSettingsFactory pluginSettingsFactory, @ComponentImport I18nResolver i18nResolver) {
        super(pluginSettingsFactory);
        i18nResolver_m = i18nResolver;
    }

    /**
     * Runs once per instance. addSystemValue skips a label already in the map, and when the
     * resolved text differs from the stored one, put replaces the label kept at that ID.
     */
    public void initialise() {
        if (!initialised_m) {
            addSystemValue(Active,i18nResolver_m.getText("net.syrolix.easy-forums.status.active"));
            addSystemValue(Read_Only,i18nResolver_m.getText("net.syrolix.easy-forums.status.readonly"));
            addSystemValue(Hidden,i18nResolver_m.getText("net.syrolix.easy-forums.status.hidden"));
            initialised_m = true;
        }
    }
}
