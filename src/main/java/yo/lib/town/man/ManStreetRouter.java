package yo.lib.town.man;

import java.util.ArrayList;

import rs.lib.Log2;

import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;
import yo.lib.town.street.StreetPathNode;

/**
 * Finds a walking route between two street locations by expanding a tree of street and avenue
 * nodes breadth-first, keeping every node that reaches the target road within
 * MAX_DISTANCE_OVERHEAD of the best distance, then picking one of them at random.
 */
public class ManStreetRouter {
	private static final float MAX_DISTANCE_OVERHEAD = 15;
	private ArrayList<StreetLocation> myRoute;
	private ArrayList<StreetPathNode> myCurrentLeafNodes;
	private StreetLife myMap;
	private float myBestDistance;
	private ArrayList<StreetPathNode> myWinnerNodes = new ArrayList<StreetPathNode>();
	private StreetLocation myTarget;

	public ManStreetRouter(StreetLife map) {
		myCurrentLeafNodes = new ArrayList<StreetPathNode>();
		myMap = map;

	}

	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation end) {
		return buildRoute(start, end, null);
	}

	/**
	 * Reuses targetRoute when it is given (it is cleared first), so the caller's list is the one
	 * returned. Entrance locations are swapped for a point on their street before routing and put
	 * back at both ends afterwards.
	 */
	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation end,
			ArrayList<StreetLocation> targetRoute) {
		myRoute = targetRoute != null ? targetRoute : new ArrayList<StreetLocation>();
		myRoute.clear();
		StreetLocation streetStart = start;
		if (start instanceof EntranceLocation) {
			StreetLocation parent = start;
			StreetLocation streetPointer = new StreetLocation();
			streetPointer.road = (Street) parent.road;
			streetPointer.x = parent.x;
			// The start point gets a random z on the street, but the end point keeps the default
			// z, because only its road and x are used for routing.
			streetPointer.z = ((Street) streetPointer.road).randomiseZ();
			streetStart = streetPointer;
		}
		StreetLocation streetEnd = end;
		if (end instanceof EntranceLocation) {
			StreetLocation parent = end;
			StreetLocation streetPointer = new StreetLocation();
			streetPointer.road = (Street) parent.road;
			streetPointer.x = parent.x;
			streetEnd = streetPointer;
		}
		// On a different road, if no winner is found the street route stays empty, and only the
		// entrance points, if any, get added.
		buildStreetRoute(streetStart, streetEnd);
		// restore entrance locations around the street route
		if (start != streetStart) {
			myRoute.add(0, start);
		}
		if (end != streetEnd) {
			myRoute.add(end);
		}
		return myRoute;
	}

	private void buildStreetRoute(StreetLocation start, StreetLocation end) {
		// Start and end on the same road need no search: the route is just the two points, with
		// the direction set towards the end.
		if (start.road != end.road) {
			myTarget = end;
			myWinnerNodes.clear();
			myBestDistance = Float.MAX_VALUE;
			myCurrentLeafNodes.clear();
			StreetPathNode node = new StreetPathNode(null);
			node.road = start.road;
			if (start.road instanceof Street) {
				node.position = start.x;
				visitRoad(node);
			} else if (start.road instanceof Avenue) {
				node.position = start.z;
				visitRoad(node);
			}
			// Each pass of the outer loop handles one tree depth. There are at most 100 passes, so
			// a network with cycles that are not pruned still ends.
			int count = 100;
			while (myCurrentLeafNodes.size() != 0) {
				int len = myCurrentLeafNodes.size();
				for (int i = 0; i < len; i++) {
					// Removing from the front of the list for len items handles only the current
					// depth. Children added during the pass wait for the next one.
					node = myCurrentLeafNodes.remove(0);
					visitRoad(node);
				}
				if (0 == --count) {
					Log2.log("ManStreetRouter.buildStreetRoute(), too many loops");
					break;
				}
			}
			int winnerIndex;
			StreetPathNode nextNode;
			StreetPathNode pathNode;
			StreetPathNode parent;
			if (0 != myWinnerNodes.size()) {
				// A winner is chosen at random among near-best paths, so walkers between the same
				// points do not all take the same route.
				winnerIndex = (int) (Math.random() * myWinnerNodes.size());
				nextNode = myWinnerNodes.get(winnerIndex);
				pathNode = null;
				parent = null;
				count = 100;
				StreetLocation pathLocation = null;
				StreetLocation prevLocation = null;
				// Walks from the winner leaf up to the root, inserting each location at index 0,
				// so the route comes out in order from start to end.
				while (nextNode != null) {
					parent = nextNode.parent;
					pathLocation = createLocationFromPathNode(nextNode);
					if (pathNode != null) {
						if (pathNode.road instanceof Street && nextNode.road instanceof Avenue) {
							if (nextNode.position < ((Street) pathNode.road).z2) {
								pathLocation.direction = 3;
							} else {
								pathLocation.direction = 4;
							}
						} else if (pathNode.road instanceof Avenue && nextNode.road instanceof Street) {
							if (nextNode.position < ((Avenue) pathNode.road).x1) {
								pathLocation.direction = 2;
							} else {
								pathLocation.direction = 1;
							}
							float zPosition = ((Street) nextNode.road).z2;
							// the following location is on the target avenue, turn it towards the target
							if (pathNode.road == end.road) {
								if (end.z > zPosition) {
									// prevLocation was made in the previous iteration, so it is
									// the step after this one. It is never null here, because
									// pathNode is set only after prevLocation.
									prevLocation.direction = 3;
								} else {
									prevLocation.direction = 4;
								}
							}
						}
					}
					myRoute.add(0, pathLocation);
					if (0 == --count) {
						Log2.log("too many cycles");
						break;
					}
					pathNode = nextNode;
					nextNode = parent;
					prevLocation = pathLocation;
				}
				// The root node stands for the start itself. Its generated location is swapped for
				// the caller's start, which takes the direction worked out for it.
				StreetLocation back = myRoute.remove(0);
				start.direction = back.direction;
				myRoute.add(0, start);
				myRoute.add(end);
			}
		} else {
			myRoute.add(start);
			if (start.road instanceof Street) {
				start.direction = (end.x > start.x ? 2 : 1);
			}
			if (start.road instanceof Avenue) {
				start.direction = (end.z < start.z ? 4 : 3);
			}
			myRoute.add(end);
		}
	}

	private StreetLocation createLocationFromPathNode(StreetPathNode nextNode) {
		StreetLocation loc = new StreetLocation();
		loc.road = nextNode.road;
		return loc;
	}

	private void visitRoad(StreetPathNode node) {
		if (node.road instanceof Street) {
			Street curRoad = (Street) node.road;
			// if target road is the same
			if (myTarget.road != null && myTarget.road == curRoad) {
				// then add calculate distance till the target point and
				// if it exceedes max distance then just return
				node.distance = node.distance + Math.abs(node.position - myTarget.resolvePosition());
				// Paths longer than the best distance plus 15 are dropped. For example, with a
				// best of 100, a path of 114 still counts as a winner but 116 does not.
				if (node.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
					return;
				// add node to winner list
				myWinnerNodes.add(node);
				// update best distance
				if (node.distance < myBestDistance) {
					myBestDistance = node.distance;
				}
			} else {
				// else (different road targeted) if have not target road (or undefined road e.g. exit)...
				float xPos = node.position;
				// for each avenue crossing this one
				int len = curRoad.intersections.size();
				for (int i = 0; i < len; i++) {
					Intersection intersection = curRoad.intersections.get(i);
					Avenue ave = myMap.avenues.get(intersection.avenueIndex);
					// if already have such road in the currunt tree then just skip it
					if (haveRoadUpTree(node.parent, ave))
						continue;
					// get crossing point coord
					float intersectionX = ave.getXForZ(curRoad.z2);
					// create new node for this road
					StreetPathNode ns = new StreetPathNode(node);
					ns.road = ave;
					// add distance to the parent's one
					ns.distance = node.distance + Math.abs(intersectionX - xPos);
					ns.position = curRoad.z2;
					// if exceeds max distance then just skip it
					if (ns.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
						continue;
					// else add node to leaf list
					myCurrentLeafNodes.add(ns);
				}
			}
		} else if (node.road instanceof Avenue) {
			Avenue curRoad = (Avenue) node.road;
			// if target road is the same
			if (myTarget.road != null && myTarget.road == curRoad) {
				// then add calculate distance till the target point and
				// if it exceedes max distance then just return
				node.distance = node.distance + Math.abs(node.position - myTarget.resolvePosition());
				if (node.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
					return;
				// update best distance
				if (node.distance < myBestDistance) {
					myBestDistance = node.distance;
				}
				// add node to winner list
				myWinnerNodes.add(node);
			} else {
				// else (different road targeted) if have not target road (or undefined road e.g. exit)...
				float zPos = node.position;
				// for each street crossing this one
				int len = curRoad.intersections.size();
				for (int i = 0; i < len; i++) {
					Intersection intersection = curRoad.intersections.get(i);
					Street street = myMap.streets.get(intersection.streetIndex);
					// Car streets are never used for walking.
					if (street instanceof CarStreet)
						continue;
					// if already have such road in the currunt tree then just skip it
					if (haveRoadUpTree(node.parent, street))
						continue;
					// get crossing point coord
					float intersectionZ = street.z2;
					// create new node for this road
					StreetPathNode ns = new StreetPathNode(node);
					ns.road = street;
					// add distance to the parent's one
					ns.distance = node.distance + Math.abs(intersectionZ - zPos);
					ns.position = curRoad.x1;
					// if exceeds max distance then just skip it
					if (ns.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
						continue;
					// else add node to leaf list
					myCurrentLeafNodes.add(ns);
				}
			}
		}
	}

	/**
	 * Returns true if road already appears on the chain from node to the root, which stops paths
	 * from revisiting a road. The search stops after 100 ancestors.
	 */
	private static boolean haveRoadUpTree(StreetPathNode node, Road road) {
		StreetPathNode currentNode = node, nextNode;
		int count = 100;
		while (currentNode != null) {
			if (currentNode.road == road)
				return true;
			nextNode = currentNode.parent;
			currentNode = nextNode;
			if (0 == --count) {
				Log2.log("too many cycles");
				break;
			}
		}
		return false;
	}

	public static String formatRoute(ArrayList<StreetLocation> route) {
		String s = "";
		int len = route.size();
		for (int i = 0; i < len; i++) {
			StreetLocation ref = route.get(i);
			// This compares references, which works only because s is the same literal until
			// something has been appended to it.
			if (s != "") {
				s += "\n";
			}
			s += ref.toString();
		}
		return s;
	}
}
