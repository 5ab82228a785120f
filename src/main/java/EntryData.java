/**
 * One event of a scene: its id, name, area ({x, y, width, height}), whether it runs by itself when
 * the hero steps in (auto; otherwise on the fire key), whether it may run again (loop) and its
 * script rows.
 */
public final class EntryData
{
	public short id;
	public String label;
	public boolean auto;
	public boolean loop;
	public String[][] script;
	public Actor2 meta;
	public short[] bounds;
}
