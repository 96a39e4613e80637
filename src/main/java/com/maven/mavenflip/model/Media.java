/*
 * Groups an issue's sounds, pictures and videos in three lists that start empty; only the pictures
 * list can be replaced, so sounds and videos are filled through the lists their getters return.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

/** All media of an issue, for MediaActivity. */
public class Media {

	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Pic> pics = new ArrayList<Pic>();
	private ArrayList<Video> videos = new ArrayList<Video>();

	public Media() {
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public ArrayList<Pic> getPics() {
		return pics;
	}

	public void setPics(ArrayList<Pic> pics) {
		this.pics = pics;
	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

}
