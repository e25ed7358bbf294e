/*
 * Holds the connection and login values of one profile. They are set once in the constructor and
 * exposed only through getters, and CredentialsStorage writes and reads them field by field.
 */
package io.seltatro.seltatro_client.file_sharing.credentials;

public class Credentials {
    private String profileName;
    private String serverHost;
    private int serverPort;
    private byte[] serverId;
    private String userName;
    private String password;
    private long userId;

    public Credentials(
            String profileName,
            String serverHost,
            int serverPort,
            byte[] serverId,
            String userName,
            String password,
            long userId
    ) {
        this.profileName = profileName;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.serverId = serverId;
        this.userName = userName;
        this.password = password;
        this.userId = userId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that changes it also changes
     * this object.
     */
    public byte[] getServerId() {
        return serverId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public long getUserId() {
        return userId;
    }
}
