/*
 * Mutable model of a network camera holding its connection details (host, port, credentials),
 * display name and hardware model. Model ties each model code string to a string resource for
 * display and resolves codes back to constants. toMap flattens a camera into a key/value map using
 * short keys, with the model written as its code string.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;

import com.sollevia.chacondio.api.R;

import java.util.Map;

public class Camera {
    private String mId;
    private Model mModel;
    private String mUsername;
    private String mPassword;
    private String mHost;
    private String mPort;
    private String mName;

    /**
     * Each constant pairs the model code used in maps (see toMap) with a string resource for its
     * display label.
     */
    public enum Model {
        FAST("HS-733", R.string.camera_model_fast),
        HD("HS-838", R.string.camera_model_hd);

        private String mId;
        private int mTextResId;

        Model(String id, int textResId) {
            mId = id;
            mTextResId = textResId;
        }

        public String getText(Context context) {
            return context.getString(mTextResId);
        }

        public int getTextResId() {
            return mTextResId;
        }

        public String getId() {
            return mId;
        }

        /**
         * Matches codes ignoring case, so "hs-733" gives FAST; returns null for an unknown code.
         */
        public static Model fromId(String id) {
            for(Model model : values()) {
                if(model.getId().equalsIgnoreCase(id)) {
                    return model;
                }
            }
            return null;
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Model getModel() {
        return mModel;
    }

    public void setModel(Model model) {
        mModel = model;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Writes into the caller's map rather than returning a new one; the model must be set, since
     * its code is read through getModel().
     */
    public void toMap(Map<String,Object> map) {
        map.put("id", getId());
        map.put("type", getModel().getId());
        map.put("user", getUsername());
        map.put("pass", getPassword());
        map.put("url", getHost());
        map.put("port", getPort());
        map.put("name", getName());
    }
}
