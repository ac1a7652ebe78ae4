/*
 * Describes a fetch of per-day statistics over a date range. Each constructor reduces its input to
 * a start string and an end string. setup turns these into the parameter model and into a dates
 * key, and that key alone drives equality and hashing.
 */
package com.ixraria.brirelor.logic.request.statistics;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StatisticsGetDaysRequest extends LoadableModelRequest {

	/**
	 * The one yyyy-MM-dd pattern both parses the string constructor's input and prints the month
	 * bounds.
	 */
	private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
	private Model request;
	private String dates;

	public StatisticsGetDaysRequest(DateTime dateTime) {
		// The start moves to day 1, and the end is one month later minus one day, which is the
		// month's last day. A date in a 30-day month yields the 1st to the 30th.
		DateTime start = dateTime.withDayOfMonth(1);
		DateTime end = start.plusMonths(1).minusDays(1);

		String startDate = dateFormatter.print(start);
		String endDate = dateFormatter.print(end);
		setup(startDate, endDate);
	}

	public StatisticsGetDaysRequest(String dateString) {
		// Input not in yyyy-MM-dd form makes the parse throw before any field is set.
		this(dateFormatter.parseDateTime(dateString));
	}

	public StatisticsGetDaysRequest(String startDate, String endDate) {
		// The strings are used as given, with no parsing or format check.
		setup(startDate, endDate);
	}

	private void setup(String startDate, String endDate) {
		request = Model.of("start_date", startDate, "end_date", endDate);
		// Start and end are joined with an underscore, and this key is the only state that equals
		// and hashCode read.
		dates = startDate + "_" + endDate;
	}

	public String getDates() {
		return dates;
	}

	@Override
	public String getPath() {
		return "/statistics/getDays";
	}

	@Override
	public Model getRequest() {
		return request;
	}

	@Override
	public void onResult(Model result) throws Exception {

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		StatisticsGetDaysRequest that = (StatisticsGetDaysRequest) o;

		// Only dates is compared, so two requests for the same range are equal whichever
		// constructor built them.
		if (!dates.equals(that.dates)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return dates.hashCode();
	}
}
