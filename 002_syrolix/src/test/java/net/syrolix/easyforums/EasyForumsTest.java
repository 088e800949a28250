package net.syrolix.easyforums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.atlassian.confluence.user.UserAccessor;

import net.syrolix.common.AppConfigSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

public class EasyForumsTest {

    private static HostClient host_m;

    @BeforeAll
    public static void start() throws Exception {
        host_m = new HostClient(null);
    }

    @AfterAll
    public static void stop() throws Exception {
        host_m.stop();
    }

    @Test
    public void startMakesTheModeratorsGroupTheLabelsAndTheDefaultSettings() {
        assertNotNull(host_m.bean(UserAccessor.class).getGroup(ForumConstants.moderatorGroupName_m));
        assertEquals(ForumConstants.forumLabelStr_m, ForumConstants.forumLabel_m.getName());
        assertEquals(100L, host_m.bean(AppConfigSettings.class).getLong(ForumConstants.maxTableItems_m).longValue());
        assertEquals("5.0.0", host_m.bean(AppConfigSettings.class).getString(ForumConstants.pluginVersion_m));
    }
}
