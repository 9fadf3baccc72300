/*
 * Holds one user's identity, keys, permissions and free-form metadata, and binds a single instance
 * to the calling thread through a ThreadLocal. Code that has identified a caller fills a
 * TokenSession with the setters and hands it to setSession. Later code on the same thread reads it
 * through the static current* accessors, hasPermission and getMetaData without passing the object
 * around. Each static accessor returns null, and hasPermission returns false, when nothing is
 * bound on the calling thread, so reads must run on the thread where setSession ran.
 */
package cn.obritor.common.core;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TokenSession {
    /**
     * One slot per thread: a value set on one thread is invisible to every other thread, including
     * pool threads that never called setSession.
     */
    private final static ThreadLocal<TokenSession> session = new ThreadLocal<TokenSession>();

    private Long uid;
    private String username;
    private String nickname;
    private Long roleId;
    private String avatar;
    private String email;
    private String priKey;
    private String pubKey;
    private byte[] secretKey;

    private List<String> permissionList;

    /**
     * Hashtable rejects null keys and values with NullPointerException, so setMeta, setMetaMap and
     * getMeta all fail on null.
     */
    private Map<String, String> meta = new Hashtable<>();

    public Long getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public Long getRoleId() {
        return roleId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getPriKey() {
        return priKey;
    }

    public String getPubKey() {
        return pubKey;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPriKey(String priKey) {
        this.priKey = priKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    public List<String> getPermissionList() {
        return permissionList;
    }

    public void setPermissionList(List<String> permissionList) {
        this.permissionList = permissionList;
    }

    /**
     * Merges into the existing entries rather than replacing them, so keys absent from the
     * argument keep their old values.
     */
    public void setMetaMap(Map<String, String> meta) {
        this.meta.putAll(meta);
    }

    /**
     * Returns a copy, so changes to the result do not reach this session.
     */
    public Hashtable<String, String> getMetaMap() {
        return new Hashtable<>(this.meta);
    }

    public String getMeta(String key) {
        return this.meta.get(key);
    }

    public void setMeta(String key, String value) {
        this.meta.put(key, value);
    }

    /**
     * The static accessors below share one shape: read this thread's slot, then return the field
     * or null.
     */
    public static Long currentUId() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getUid();
        }
        return null;
    }

    public static String currentUsername() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getUsername();
        }
        return null;
    }

    public static String currentNickname() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getNickname();
        }
        return null;
    }

    public static Long currentRoleId() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getRoleId();
        }
        return null;
    }

    public static String currentEmail() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getEmail();
        }
        return null;
    }

    public static String currentAvatar() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getAvatar();
        }
        return null;
    }

    public static String currentPriKey() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getPriKey();
        }
        return null;
    }

    public static String currentPubKey() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getPubKey();
        }
        return null;
    }

    public static byte[] currentSecretKey() {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getSecretKey();
        }
        return null;
    }

    /**
     * Uses List.contains, so only an exact, case-sensitive match counts, and a bound session whose
     * permission list is null also yields false.
     */
    public static Boolean hasPermission(String permission) {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.permissionList != null && tokenSession.permissionList.contains(permission);
        }
        return false;
    }

    public static String getMetaData(String key) {
        TokenSession tokenSession = session.get();
        if (tokenSession != null) {
            return tokenSession.getMeta(key);
        }
        return null;
    }

    /**
     * Passing null unbinds the thread, after which every static accessor returns null and
     * hasPermission returns false.
     */
    public static void setSession(TokenSession tokenSession) {
        session.set(tokenSession);
    }
}
