package rs.lib.units;

import rs.lib.unit.UnitSystems;

/**
 * The unit systems of rs.lib.unit.UnitSystems under the name that the options read: getInstance() returns the one
 * UnitSystems instance.
 */
public class UnitManager extends UnitSystems {
}
