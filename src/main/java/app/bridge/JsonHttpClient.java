package app.bridge;

/** Held by EmployeeCentralClient; only its presence is checked. */
public final class JsonHttpClient {
}
