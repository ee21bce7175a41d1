/*
 * Mutable holder for five strings: category, title, date, description and link. All five start as
 * empty strings, so each getter returns "" until its setter runs; the setters store whatever they
 * are given, null included.
 */
package app.area;

public class DataRecord {

	public DataRecord() {
		this.category = "";
		this.title = "";
		this.date = "";
		this.description = "";
		this.link = "";
	}
	private String category;
	private String title;
	private String date;

	private String description;
	private String link;

	public String getCategory() {
		return category;
	}
	public String getDescription() {
		return description;
	}
	public String getLink() {
		return link;
	}
	public String getDate() {
		return date;
	}
	public String getTitle() {
		return title;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
