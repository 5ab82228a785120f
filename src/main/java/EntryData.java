/**
 * Plain data holder. bounds presumably follows the {x, y, width, height} layout used elsewhere.
 */
public final class EntryData
{
	public short type;
	public String label;
	public boolean enabled;
	public boolean visible;
	public String[][] options;
	public Actor2 meta;
	public short[] bounds;
}
