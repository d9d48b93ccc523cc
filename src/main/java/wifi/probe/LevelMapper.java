/*
 * Maps a float value, together with an int index, to an int.
 */
package wifi.probe;

public interface LevelMapper {
    int map(float value, int index);
}
