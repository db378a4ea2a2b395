/*
 * Keeps the three picks in a cascade, so a region or city never outlives the higher-level choice
 * it belongs to.
 */
package org.fendarel.satellite.bean;

/**
 * The country, region and city picked on the registration screen. None is ever null: an empty
 * object means "not chosen". Choosing a country clears region and city; choosing a region clears
 * the city.
 */
public class Location {

	private Country country = new Country();
	private Region region = new Region();
	private City city = new City();

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
		// Fresh empty objects rather than null keep the getters' never-null rule after the reset.
		this.region = new Region();
		this.city = new City();
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
		this.city = new City();
	}

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}
}
