/*
 * Stand-in for the Facebook SDK 3.x Request (Facebook's Graph API is an online service not
 * reachable here): the "me" request answers, on the main looper, with the account the Session
 * stand-in was opened for (see Session, property "stub.facebook.account").
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final String[] account = session.mAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> map = new HashMap<String, Object>();
                map.put("email", account[2]);
                map.put("gender", account[3]);
                callback.onCompleted(new GraphUser() {
                    @Override
                    public String getId() {
                        return account[0];
                    }

                    @Override
                    public String getName() {
                        return account[1];
                    }

                    @Override
                    public Map<String, Object> asMap() {
                        return map;
                    }
                }, new Response());
            }
        });
    }
}
