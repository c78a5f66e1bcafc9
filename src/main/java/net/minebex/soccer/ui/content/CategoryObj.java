/*
 * Holds a category's photo, title and schedule strings and a live-now flag, all passed in through
 * the constructor with no parsing or checks.
 */
package net.minebex.soccer.ui.content;

public class CategoryObj extends BaseContent {
	private String photo;
	private String title;
	private String schedule;
	private boolean isLiveNow;

	public CategoryObj(String photo, String title, String schedule,
			boolean isLiveNow) {
		this.photo = photo;
		this.title = title;
		this.schedule = schedule;
		this.isLiveNow = isLiveNow;
	}

	public String getPhoto() {
		return photo;
	}

	public String getTitle() {
		return title;
	}

	public String getSchedule() {
		return schedule;
	}

	public boolean isLiveNow() {
		return isLiveNow;
	}
}
