/*
 * Builds a multipart/form-data request body as a string. Each addPart appends one form-field
 * section, delimited by a per-instance boundary taken from the current time, and getBody adds the
 * closing delimiter. getContentType and getBody must come from the same instance, since both embed
 * that boundary.
 */
package net.brinovan.stacks.core.shared;

public class MultiPartBuilder {

	private StringBuilder bill = new StringBuilder();
	private final String boundary = "MultiPartBoundaryHandCrafted-" + System.currentTimeMillis();

	private final String top = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"";
	private final String mid = "\"" + CRLF + CRLF;
	private final String bot = CRLF;

	public static class Part {
		String name;
		String value;

		public Part(String name, String value) {
			this.name = name;
			this.value = value;
		}

	}

	public MultiPartBuilder() {
	}

	/**
	 * Parts with a null value are skipped entirely; the name is written between the quotes as
	 * given.
	 */
	public void addPart(Part part) {
		if (part.value != null) {
			bill.append(top);
			bill.append(part.name);
			bill.append(mid);
			bill.append(part.value);
			bill.append(bot);
		}
	}

	public String getContentType() {
		return "multipart/form-data;boundary=" + boundary;
	}

	/**
	 * Builds the result without changing bill, so it can be called repeatedly and more parts can
	 * still be added.
	 */
	public String getBody() {
		String copyOfBill = bill.toString();
		String copyOfClose = "--" + boundary + "--" + CRLF;
		return copyOfBill + copyOfClose;
	}

	private static final String CRLF = "\r\n";
	private static final String TWO_HYPHENS = "--";

}
