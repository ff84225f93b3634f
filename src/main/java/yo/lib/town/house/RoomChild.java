/*
 * Base for objects in a room. updateLight stores the latest transforms and calls the doUpdateLight
 * hook, and roomPlayChange calls doPlay only when the play state changes. attach and detach do
 * nothing unless a subclass overrides them.
 */
package yo.lib.town.house;

public class RoomChild {

	protected float[] myCt;
	protected float[] myAirCt;
	protected boolean myIsPlay = false;
	protected boolean myIsDisposed = false;
	protected Room myRoom;
	
	public RoomChild(Room room) {
		super();
		myRoom = room;
	}
	
	public void dispose() {
		myIsDisposed = true;
	}			
	
    public void attach() {}
    public void detach() {}
    
    public void updateLight(float[] ct, float[] airCt) {
    	// Kept so that a subclass can apply them again later, as Door does on a light switch.
    	myCt = ct;
    	myAirCt = airCt;
    	doUpdateLight();
    }
    
    protected void doUpdateLight() {
    }

    public void roomPlayChange(boolean isPlay) {
    	if (myIsPlay != isPlay) {
    		myIsPlay = isPlay;
    		doPlay(isPlay);
    	}
    }
    
    protected void doPlay(boolean isPlay) {
    }
    

	public Room getRoom() {
		return myRoom;
	}

	public House getHouse() {
		return myRoom.getHouse();
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
	
}
