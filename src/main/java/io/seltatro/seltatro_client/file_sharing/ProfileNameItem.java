/*
 * List entry that carries one profile's name as a header row among the rooms.
 */
package io.seltatro.seltatro_client.file_sharing;

class ProfileNameItem extends RoomListItem{
    private final String profileName;

    ProfileNameItem(String profileName){
        super(PROFILE_NAME_ITEM);
        this.profileName = profileName;
    }

    String getProfileName(){
        return profileName;
    }
}
