package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user of the app: the signed-in user (stored as the server's JSON answer) or a user in a
 * "last liked by" list. token identifies the signed-in user in requests.
 */
public class MUser implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("token")
    private String token;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("avatar")
    private String avatar;

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }
}
