/**
 * One combat event from "<r>actK,person,target,sprite,delay,top,bottom,center".
 */
public final class ActionEvent {
	/** The character K, '0' to '9'. */
	public int kind;

	public int personId;

	public int targetId;

	public int spriteId;

	public int startFrame;

	public String topText;

	public String bottomText;

	public String centerText;

	public final void parse(String command, int frame) {
		this.kind = command.charAt(6);
		String[] fields = new String[7];
		int start = 8;
		for (int i = 0; i < fields.length; i++) {
			int end = i < fields.length - 1 ? command.indexOf(',', start) : -1;
			if (end < 0) {
				end = command.length();
			}
			fields[i] = start < end ? command.substring(start, end) : null;
			start = end + 1;
		}
		this.personId = fields[0] == null ? 0 : Integer.parseInt(fields[0]);
		this.targetId = fields[1] == null ? 0 : Integer.parseInt(fields[1]);
		this.spriteId = fields[2] == null ? 0 : Integer.parseInt(fields[2]);
		this.startFrame = frame + (fields[3] == null ? 0 : Integer.parseInt(fields[3]));
		this.topText = fields[4];
		this.bottomText = fields[5];
		this.centerText = fields[6];
	}
}
