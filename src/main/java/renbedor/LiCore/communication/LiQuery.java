/*
 * Bundles the parts of a query: a filter tree, an optional geo filter, an order-by list, and
 * paging that defaults to page 1 with 10 records per page.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;

public class LiQuery {

	private LiGeoFilter geoFilter;

	public void setGeoFilter(LiField field, LiLocation GeoPointObj, double RadiusInMeters) {
		// The radius is given in meters and stored divided by 1000, so 2500 becomes 2.5.
		this.geoFilter = new LiGeoFilter(GeoPointObj, RadiusInMeters / 1000, field.toString());
	}
	public LiFilters Lifilters;

	public LiQuery() {

	}
	
	/**
	 * Copies references, so the copy shares the LiOrderBy list with the source, and addOrderBy on
	 * either query appends to both.
	 */
	public LiQuery(LiQuery item) {
		this.geoFilter=item.geoFilter;
		this.Lifilters=item.Lifilters;
		this.orderBy=item.orderBy;
		this.page=item.page;
		this.recsPerPage=item.recsPerPage;
	}

	public void setFilter(LiFilters filter) {
		this.Lifilters = filter;
	}

	public void addOrderBy(LiField field, LiRequestConst.SortType type) {
		if (getOrderBy() == null) {
			setOrderBy(new LiOrderBy());
		}
		// Both ASCENDING and ASCESNDING map to ASC; any other SortType gives DESC.
		String order = type.compareTo(LiRequestConst.SortType.ASCENDING) == 0 || type.compareTo(LiRequestConst.SortType.ASCESNDING) == 0 ? "ASC" : "DESC";
		getOrderBy().add(field, order);

	}

	public void setPager(int Page, int recsPerPage) {
		setPage(Page);
		setRecsPerPage(recsPerPage);

	}

	private int recsPerPage = 10;
	private int page = 1;

	public int getRecsPerPage() {
		return recsPerPage;
	}

	public void setRecsPerPage(int recsPerPage) {
		this.recsPerPage = recsPerPage;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	private LiOrderBy orderBy;

	public LiOrderBy getOrderBy() {
		return this.orderBy;

	}

	public void setOrderBy(LiOrderBy orderby) {
		this.orderBy = orderby;
	}

	public LiGeoFilter getGeoFilter() {
		return geoFilter;

	}

	public void setGeoFilter(LiGeoFilter geoFilter) {
		this.geoFilter = geoFilter;
	}
}
