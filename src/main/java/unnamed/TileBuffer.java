/*
 * Holds a tiles array and its count next to the DataReader it was made for.
 */
package unnamed;

final class TileBuffer {

    final private DataReader source;

    Tile[] tiles;
    int size;

    TileBuffer(DataReader source) {
        this.source = source;
    }

}
