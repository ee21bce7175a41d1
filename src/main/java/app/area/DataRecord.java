package app.area;

/**
 * Five text fields that all start as empty strings rather than null, so getters return "" until a
 * setter stores something else.
 */
public class DataRecord {

	public DataRecord() {
		this.title = "";
		this.subtitle = "";
		this.code = "";
		this.label = "";
		this.note = "";
	}
	private String title;
	private String subtitle;
	private String code;

	private String label;
	private String note;

	public String getTitle() {
		return title;
	}
	public String getLabel() {
		return label;
	}
	public String getNote() {
		return note;
	}
	public String getCode() {
		return code;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
