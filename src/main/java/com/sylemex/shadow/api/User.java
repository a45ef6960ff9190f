/*
 * Holds a user's display name, email, picture URI, server id and auth token, and moves them
 * between three forms: the Android account store through AccountUtils, a Parcel, and JSON through
 * UserAdapter. fromContext rebuilds a User from the stored account, and saveSession writes one
 * back by adding an account with the email as its name, together with the password, the token and
 * a map of user data. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. The JSON form uses the keys _id, name, picture and email.
 */
package com.sylemex.shadow.api;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sylemex.shadow.common.utils.AccountUtils;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class User implements Parcelable {

    public String displayName;
    public String email;
    public Uri picture;
    public String serverId;
    public String token;

    /**
     * Returns null when AccountUtils finds no account. Otherwise each field is read by its own
     * helper, and each helper queries the account store again.
     */
    public static User fromContext(Context context) {
        Account account = AccountUtils.getAccount(context);
        if (account != null) {
            // Arguments follow the private constructor's order, with serverId first, not the order
            // in which the fields are declared.
            return new User(
                readServerId(context),
                readDisplayName(context),
                readEmail(context),
                readPicture(context),
                readToken(context));
        }
        return null;
    }

    /**
     * Public entry to the private constructor; callers must pass serverId first and displayName
     * second.
     */
    public static User of(String serverId, String displayName, String email, Uri picture, String token) {
        return new User(serverId, displayName, email, picture, token);
    }

    private static String readServerId(Context context) {
        return AccountUtils.getUserData(context, "key_user_data_server_id");
    }

    private static String readDisplayName(Context context) {
        return AccountUtils.getUserData(context, "key_user_data_display_name");
    }

    private static String readEmail(Context context) {
        // Fetches the account again rather than taking it from fromContext, and returns its name
        // as the email.
        Account account = AccountUtils.getAccount(context);
        if (account != null) {
            return account.name;
        }
        return null;
    }

    private static Uri readPicture(Context context) {
        // A null or empty stored string yields a null picture instead of a parsed empty Uri.
        String str = AccountUtils.getUserData(context, "key_user_data_picture");
        if (!TextUtils.isEmpty(str)) {
            return Uri.parse(str);
        }
        return null;
    }

    private static String readToken(Context context) {
        return AccountUtils.getCachedAuthToken(context);
    }

    private User(String serverId, String displayName, String email, Uri picture, String token) {
        this.displayName = displayName;
        this.email = email;
        this.picture = picture;
        this.serverId = serverId;
        this.token = token;
    }

    /**
     * Reads displayName, email, picture, serverId and token in the same order writeToParcel writes
     * them; any change to one order must be made in the other.
     */
    protected User(Parcel in) {
        displayName = in.readString();
        email = in.readString();
        picture = in.readParcelable(Uri.class.getClassLoader());
        serverId = in.readString();
        token = in.readString();
    }

    /**
     * The map keys are the ones the read helpers look up, so fromContext can restore name, server
     * id and picture. The email becomes the account name, which readEmail returns.
     */
    public void saveSession(Context context, String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("key_user_data_display_name", displayName);
        map.put("key_user_data_server_id", serverId);
        map.put("key_user_data_picture", picture);
        AccountUtils.addAccount(context, email, password, token, map);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return "User{" +
            "display_name='" + displayName + '\'' +
            ", email='" + email + '\'' +
            ", picture=" + picture +
            ", server_id='" + serverId + '\'' +
            ", token='" + token + '\'' +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(email);
        // A null picture is written as a null marker, which readParcelable turns back into null.
        dest.writeParcelable(picture, flags);
        dest.writeString(serverId);
        dest.writeString(token);
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild Users and arrays of
     * Users from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public static class UserAdapter extends TypeAdapter<User> {

        @Override
        public void write(JsonWriter out, User value) throws IOException {
            writeUser(out, value);
        }

        /**
         * The token is never written, although readUser accepts one. A null picture is written as
         * a JSON null.
         */
        public void writeUser(JsonWriter out, User value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            out.name("_id").value(value.serverId);
            out.name("name").value(value.displayName);
            out.name("picture").value(value.picture != null ? value.picture.toString() : null);
            out.name("email").value(value.email);
            out.endObject();
        }

        @Override
        public User read(JsonReader in) throws IOException {
            return readUser(in);
        }

        public User readUser(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();

            String serverId = null;
            String displayName = null;
            String email = null;
            Uri picture = null;
            String token = null;

            while (in.hasNext()) {
                String name = in.nextName();
                // A null value is consumed and skipped, so the matching field keeps its initial
                // null.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    continue;
                }
                switch (name) {
                    case "name":
                        displayName = in.nextString();
                        break;
                    case "email":
                        email = in.nextString();
                        break;
                    case "picture":
                        String str = in.nextString();
                        // An empty picture string leaves picture null, as readPicture does for the
                        // account store.
                        if (!TextUtils.isEmpty(str)) {
                            picture = Uri.parse(str);
                        }
                        break;
                    case "token":
                        token = in.nextString();
                        break;
                    case "_id":
                        serverId = in.nextString();
                        break;
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            return new User(serverId, displayName, email, picture, token);
        }
    }
}
