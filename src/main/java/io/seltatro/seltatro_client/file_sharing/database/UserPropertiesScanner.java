/*
 * Scans a serialized user-properties blob for first name, last name and nickname, and picks a
 * display name from them. Entries are read one after another through DataStream. Keys other than
 * the three name keys are skipped using their declared size.
 */
package io.seltatro.seltatro_client.file_sharing.database;

public class UserPropertiesScanner {
    private static final byte StringType = 26;
    private static final byte Int16Type = 4;

    private static final short FirstNameKey = 2;
    private static final short LastNameKey = 4;
    private static final short NicknameKey = 5;

    private final byte[] properties;
    private final int size;

    public UserPropertiesScanner(byte[] properties, int size) {
        this.properties = properties;
        this.size = size;
    }

    public String userDisplayName(String defaultValue) {
        DataStream stream = new DataStream(properties, size);
        String firstName = "";
        String lastName = "";
        String nickname = "";
        // Each entry starts with a type byte, and only entries tagged Int16Type are decoded. Any
        // other byte is consumed on its own, and scanning moves on to the next byte.
        while (!stream.atEnd()) {
            byte type = stream.readByte();
            if (type == Int16Type) {
                short key = stream.readShort();
                // Entry layout: key, one unused byte, value size, then the typed value
                stream.readByte();
                int valueSize = stream.readInt();
                // For the name keys, the value is a type byte followed, when that byte is
                // StringType, by a length-prefixed string. The size field is not used for these
                // keys.
                switch(key) {
                    case FirstNameKey:
                        if (stream.readByte() == StringType) {
                            firstName = stream.readString();
                        }
                        break;
                    case LastNameKey:
                        if (stream.readByte() == StringType) {
                            lastName = stream.readString();
                        }
                        break;
                    case NicknameKey:
                        if (stream.readByte() == StringType) {
                            nickname = stream.readString();
                        }
                        break;
                    default:
                        stream.skip(valueSize);
                        break;
                }
            }
        }
        // A nickname wins. Otherwise first and last name are joined with a space, so "Ann" and
        // "Lee" give "Ann Lee". A single name is used as it is, and with no names the default is
        // returned.
        if (!nickname.isEmpty()) {
            return nickname;
        } else if (!lastName.isEmpty()) {
            return
                    (!firstName.isEmpty()) ?
                            firstName + " " + lastName :
                            lastName;
        } else if (!firstName.isEmpty()) {
            return firstName;
        }
        return defaultValue;
    }
}
