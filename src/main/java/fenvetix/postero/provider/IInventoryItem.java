package fenvetix.postero.provider;

/**
 * 
 * For things that can be carried in 
 *   the (limited capacity) cargo area of a ship
 *    (eg: weapons / power-ups etc. that are not ship modules)
 *
 */
public interface IInventoryItem {


}
