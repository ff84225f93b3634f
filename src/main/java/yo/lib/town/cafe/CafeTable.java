package yo.lib.town.cafe;

import java.util.ArrayList;

import yo.lib.town.man.Man;

/**
 * A named table clip and its chairs, letting a seated man find or address the others at his table.
 */
public class CafeTable {
	public String name;
	public ArrayList<CafeChairLocation> chairs = new ArrayList<CafeChairLocation>();

	public CafeTable(String mcName) {
		name = mcName;
	}

	public void requestToast(Man man) {
		int size = chairs.size();
		for (int i = 0; i < size; i++) {
			CafeChairLocation location = chairs.get(i);
			// Skips empty chairs and the asking man himself, so only his tablemates are asked.
			if (location.man == man || location.man == null) continue;
			location.man.requestToast();
		}
	}

	public int findMenCount() {
		int size = chairs.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			CafeChairLocation location = chairs.get(i);
			// Counts chairs with a man, not busy flags.
			if (location.man != null) count++;
		}
		return count;
	}

}
