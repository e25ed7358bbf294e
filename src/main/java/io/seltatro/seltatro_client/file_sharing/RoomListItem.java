package io.seltatro.seltatro_client.file_sharing;

class RoomListItem {
    /**
     * Item type codes returned by getItemType, which the list adapter uses as its view types.
     */
    static final int PROFILE_NAME_ITEM = 0;
    static final int ROOM_ITEM = 1;

    private final int itemType;

    protected RoomListItem(int itemType){
        this.itemType = itemType;
    }

    int getItemType(){
        return itemType;
    }
}
