/*
 * Checks the Gson that GsonCreator builds against the JSON shapes the API sends. VmConfig turns
 * one port offset into a set of service ports. User maps server field names and treats an empty
 * picture as none. Endpoint and ServiceError read their fields and skip unknown ones. VmConfig and
 * User are also written out with the same Gson and read back.
 */
package com.sylemex.shadow.common.module;

import android.net.Uri;

import com.google.gson.Gson;
import com.sylemex.shadow.api.Endpoint;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.api.exception.ServiceError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GsonBuilderFactoryTest {

    // The app's own Gson, as the component provides it
    private final Gson gson = GsonCreator.createGson();

    @Test
    public void vmConfigPortsFollowTheOffset() {
        // With port 100 each service port sits 100 above its base, as the video port shows: 7010
        // with no offset, 7110 here.
        VmConfig vm = gson.fromJson("{\"alias\":\"Cloud\",\"ip\":\"127.0.0.1\",\"port\":100,\"state\":\"running\"}", VmConfig.class);
        assertEquals("Cloud", vm.alias);
        assertEquals("127.0.0.1", vm.ip);
        assertEquals(7101, vm.vmmPort);
        assertEquals(7110, vm.videoPort);
        assertEquals(7111, vm.controlChannelPort);
        assertEquals(7112, vm.inputPort);
        assertEquals(7113, vm.gamepadPort);
        assertEquals(7120, vm.mousePort);
        assertEquals(7130, vm.audioPort);
        // No offset: the base ports
        assertEquals(7010, gson.fromJson("{\"ip\":\"127.0.0.1\"}", VmConfig.class).videoPort);
        // A JSON null gives a null VmConfig, not an empty one.
        assertNull(gson.fromJson("null", VmConfig.class));
        // Written and read back: the same alias and ports
        VmConfig again = gson.fromJson(gson.toJson(vm), VmConfig.class);
        assertEquals("Cloud", again.alias);
        assertEquals(7110, again.videoPort);
    }

    @Test
    public void userReadsTheServerFieldsAndAnEmptyPictureIsNone() {
        // _id and name map to serverId and displayName, and the nested plan object does not stop
        // parsing.
        User user = gson.fromJson("{\"_id\":\"42\",\"name\":\"Known User\",\"email\":\"known.user@example.com\","
                + "\"plan\":{\"tier\":1},\"picture\":\"https://live.gw.vendor.example:2442/avatar/42.png\",\"token\":\"t0k\"}", User.class);
        assertEquals("42", user.serverId);
        assertEquals("Known User", user.displayName);
        assertEquals("known.user@example.com", user.email);
        // The picture string is turned into a Uri.
        assertEquals(Uri.parse("https://live.gw.vendor.example:2442/avatar/42.png"), user.picture);
        assertEquals("t0k", user.token);
        // An empty picture string reads as a null Uri rather than an empty one.
        assertNull(gson.fromJson("{\"picture\":\"\"}", User.class).picture);
        // JSON nulls leave their fields null; a user without a picture is written and read back without one
        User nulls = gson.fromJson("{\"_id\":null,\"name\":null,\"email\":null,\"picture\":null}", User.class);
        assertNull(nulls.serverId);
        assertNull(nulls.displayName);
        // A null picture written out and read back stays null.
        assertNull(gson.fromJson(gson.toJson(User.of("42", "Known User", "known.user@example.com", null, null)), User.class).picture);
    }

    @Test
    public void endpointAndServiceErrorReadTheirFieldsAndSkipOthers() {
        // The region array is skipped, and only uri is read.
        assertEquals("https://live.gw.vendor.example:2442/",
                gson.fromJson("{\"region\":[\"eu\"],\"uri\":\"https://live.gw.vendor.example:2442/\"}", Endpoint.class).getUri());
        // A missing uri leaves getUri null.
        assertNull(gson.fromJson("{}", Endpoint.class).getUri());

        ServiceError error = gson.fromJson("{\"err_code\":403,\"detail\":{},\"err\":\"Wrong code\"}", ServiceError.class);
        // err becomes the exception's message, and the localized message is the same text.
        assertEquals("Wrong code", error.getMessage());
        assertEquals("Wrong code", error.getLocalizedMessage());
        // Without err the message is null, even when err_code is present.
        assertNull(gson.fromJson("{\"err_code\":500}", ServiceError.class).getMessage());
    }
}
