// Stand-in for the taxi service's servers, which can't be had here (JDK only). On 127.0.0.1 it
// serves the API (http://IP:4500/Api.aspx?op=...), Google's web services under
// http://IP:4500/maps/api/..., the push server (http://IP:4502/PushWeb.aspx?operation=register)
// and the position socket (IP:55555, one JSON packet a line). Cities, streets and taxis come from
// the data files beside it; passengers and services are kept in memory. DispatchService is the
// dispatcher's and driver's part: it assigns a taxi to a service and moves its state.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
	public static final int API_PORT = 4500;
	public static final int PUSH_PORT = 4502;
	public static final int SOCKET_PORT = 55555;
	public static final int PENDING_PASSENGERS = 0, PENDING = 1, ACCEPTED = 2, ONGOING = 3, PICKUP = 4,
			FINISHED = 5, CANCELLED = 6;
	private static final double NEAR_METRES = 3000;
	private static final double CITY_SPEED = 25 / 3.6; // metres a second
	private static final double CO2_KG_PER_KM = 0.14;
	private static final int MAX_SEATS = 4;

	static class City {
		int id, lat, lon, radius;
		String name;
		final List<Destination> destinations = new ArrayList<Destination>();
	}

	static class Destination {
		int id, lat, lon;
		String name;
	}

	static class Street {
		String name, number, locality, postalCode;
		int lat, lon;
	}

	public static class Taxi {
		public int id, lat, lon, votes, goodVotes;
		public String name, sentence, phone, license;
		double baseScore;
	}

	public static class Passenger {
		public int id;
		public String phone, name, email, token, pin, registrationId;
		public boolean sex, shareWithWomen, adaptedTaxi, validated;
		public int votes, goodVotes;
		public double co2, money;
		byte[] photo;
	}

	public static class Rider {
		public Passenger passenger;
		public int numPassengers = 1, smallCases, largeCases;
		public boolean voted;
	}

	public static class Service {
		public int id, type, state, pickUpLat, pickUpLon, destinationLat, destinationLon, pendingChecks;
		public String pickUpAddress, destinationAddress = "", creditCard, cancelReason, codeComplaint, usePassenger;
		public Calendar pickUp;
		public boolean immediate, shareWithWomen;
		public Taxi taxi;
		public Destination destination;
		public final List<Rider> riders = new CopyOnWriteArrayList<Rider>();
	}

	private static StandInServer running;

	final List<City> cities = new ArrayList<City>();
	final List<Street> streets = new ArrayList<Street>();
	public final List<Taxi> taxis = new ArrayList<Taxi>();
	public final Map<Integer, Passenger> passengers = new ConcurrentHashMap<Integer, Passenger>();
	public final Map<Integer, Service> services = new ConcurrentHashMap<Integer, Service>();
	private final Map<Socket, PrintWriter> lines = new ConcurrentHashMap<Socket, PrintWriter>();
	private final Map<Socket, Integer> linePassenger = new ConcurrentHashMap<Socket, Integer>();
	private final Random random = new Random();
	private int nextPassenger = 1, nextService = 1;
	private HttpServer api, push;
	private ServerSocket socketServer;
	private String host;

	/**
	 * Starts the servers once in this JVM and returns them; a start that finds the ports taken
	 * returns the servers already running in this class loader, or null when another one holds
	 * them.
	 */
	public static synchronized StandInServer start(String host) throws IOException {
		if (running != null)
			return running;
		StandInServer server = new StandInServer();
		server.load(dataDir());
		try {
			server.listen(host);
		} catch (BindException e) {
			return null;
		}
		running = server;
		return server;
	}

	public static StandInServer running() {
		return running;
	}

	public static void main(String[] args) throws Exception {
		start(System.getProperty("joinup.ip", "127.0.0.1"));
		System.out.println("Stand-in servers on ports " + API_PORT + ", " + PUSH_PORT + " and " + SOCKET_PORT);
		Thread.currentThread().join();
	}

	private static Path dataDir() {
		Path dir = Paths.get("stubs", "server", "data");
		return Files.isDirectory(dir) ? dir : Paths.get(System.getProperty("user.dir"), "stubs", "server", "data");
	}

	void load(Path dir) throws IOException {
		City city = null;
		for (String[] f : records(dir.resolve("cities.txt"))) {
			if (f[0].equals("destination")) {
				Destination d = new Destination();
				d.id = Integer.parseInt(f[1]);
				d.name = f[2];
				d.lat = Integer.parseInt(f[3]);
				d.lon = Integer.parseInt(f[4]);
				city.destinations.add(d);
			} else {
				city = new City();
				city.id = Integer.parseInt(f[0]);
				city.name = f[1];
				city.lat = Integer.parseInt(f[2]);
				city.lon = Integer.parseInt(f[3]);
				city.radius = Integer.parseInt(f[4]);
				cities.add(city);
			}
		}
		for (String[] f : records(dir.resolve("streets.txt"))) {
			Street s = new Street();
			s.name = f[0];
			s.number = f[1];
			s.locality = f[2];
			s.postalCode = f[3];
			s.lat = Integer.parseInt(f[4]);
			s.lon = Integer.parseInt(f[5]);
			streets.add(s);
		}
		for (String[] f : records(dir.resolve("taxis.txt"))) {
			Taxi t = new Taxi();
			t.id = Integer.parseInt(f[0]);
			t.name = f[1];
			t.baseScore = Double.parseDouble(f[2]);
			t.sentence = f[3];
			t.phone = f[4];
			t.license = f[5];
			t.lat = Integer.parseInt(f[6]);
			t.lon = Integer.parseInt(f[7]);
			taxis.add(t);
		}
	}

	private static List<String[]> records(Path file) throws IOException {
		List<String[]> out = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line.split("\\|", -1));
		return out;
	}

	private void listen(String host) throws IOException {
		this.host = host;
		InetAddress address = InetAddress.getByName(host);
		socketServer = new ServerSocket(SOCKET_PORT, 50, address);
		api = HttpServer.create(new InetSocketAddress(address, API_PORT), 0);
		api.createContext("/Api.aspx", this::handleApi);
		api.createContext("/maps/api/", this::handleGoogle);
		api.createContext("/photo", this::handlePhoto);
		api.start();
		push = HttpServer.create(new InetSocketAddress(address, PUSH_PORT), 0);
		push.createContext("/PushWeb.aspx", this::handlePush);
		push.start();
		Thread acceptor = new Thread(this::acceptLines, "stand-in socket");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	// ------------------------------------------------------------------ HTTP plumbing

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				q.put(key, URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				q.put(key, value);
			}
		}
		return q;
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void replyJson(HttpExchange ex, Object json) throws IOException {
		reply(ex, 200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Result", true);
		return m;
	}

	static Map<String, Object> fail(String code) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Result", false);
		m.put("ResultCode", code);
		return m;
	}

	private void handleApi(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Object answer;
		try {
			synchronized (this) {
				answer = api(q.getOrDefault("op", ""), q, ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = fail("err14001");
		}
		replyJson(ex, answer);
	}

	private void handlePush(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Object answer = fail("err10003");
		if ("register".equals(q.get("operation"))) {
			Passenger p = passengers.get(parseInt(q.get("IdPassenger"), -1));
			if (p != null) {
				p.registrationId = q.get("RegistrationId");
				answer = ok();
			}
		}
		replyJson(ex, answer);
	}

	private void handlePhoto(HttpExchange ex) throws IOException {
		Passenger p = passengers.get(parseInt(query(ex).get("id"), -1));
		if (p == null || p.photo == null)
			reply(ex, 404, "text/plain", new byte[0]);
		else
			reply(ex, 200, "image/jpeg", p.photo);
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	// ------------------------------------------------------------------ API operations

	Object api(String op, Map<String, String> q, HttpExchange ex) throws IOException {
		Passenger me = passengers.get(parseInt(q.get("IdPassenger"), -1));
		switch (op) {
		case "NewPassenger":
			return newPassenger(q);
		case "ValidatePassenger":
			if (me == null)
				return fail("err10003");
			if (!me.token.equals(q.get("Token")))
				return fail("err10002");
			me.validated = true;
			return ok();
		case "RequestPinPassenger":
			if (me == null)
				return fail("err10003");
			if (me.email == null || me.email.isEmpty())
				return fail("err20001");
			System.out.println("Mail to " + me.email + ": your PIN is " + me.pin);
			return ok();
		case "LoginPassenger":
			if (me == null || !me.validated)
				return fail("err10003");
			Map<String, Object> login = ok();
			login.put("Passenger", passengerJson(me));
			login.put("Services", servicesOf(me));
			return login;
		case "EditPassenger":
			return editPassenger(me, q, ex);
		case "NewIndividualService":
			return newService(me, q, 0);
		case "NewSharedService":
			return newService(me, q, 1);
		case "JoinSharedService":
			return joinService(me, services.get(parseInt(q.get("IdService"), -1)), q);
		case "IsServicePending": {
			Service s = services.get(parseInt(q.get("IdService"), -1));
			if (s == null)
				return fail("err17001");
			s.pendingChecks++;
			Map<String, Object> m = ok();
			m.put("Pending", s.state == PENDING);
			return m;
		}
		case "CancelService":
			return cancelService(me, services.get(parseInt(q.get("IdService"), -1)), q.get("CancelReason"));
		case "PassengerVote":
			return vote(me, services.get(parseInt(q.get("IdService"), -1)), q);
		case "OverallCO2": {
			double kg = 0;
			for (Passenger p : passengers.values())
				kg += p.co2;
			Map<String, Object> m = ok();
			m.put("OverallCO2", String.format(Locale.ROOT, "%.1f kg CO2", kg));
			return m;
		}
		case "GetDestinationsWithCity": {
			List<Object> list = new ArrayList<Object>();
			for (City c : cities) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("IdCity", c.id);
				m.put("Name", c.name);
				m.put("CityLat", c.lat);
				m.put("CityLon", c.lon);
				m.put("Radius", c.radius);
				List<Object> ds = new ArrayList<Object>();
				for (Destination d : c.destinations) {
					Map<String, Object> dm = new LinkedHashMap<String, Object>();
					dm.put("IdDestination", d.id);
					dm.put("DestinationName", d.name);
					ds.add(dm);
				}
				m.put("Destinations", ds);
				list.add(m);
			}
			Map<String, Object> m = ok();
			m.put("Cities", list);
			return m;
		}
		case "GetSharedServices":
			return sharedServices(q);
		case "DispatchService":
			return dispatch(services.get(parseInt(q.get("IdService"), -1)), q);
		default:
			return fail("err14001");
		}
	}

	private Object newPassenger(Map<String, String> q) {
		String phone = q.getOrDefault("Phone", "").trim();
		String name = q.getOrDefault("Name", "").trim();
		if (phone.isEmpty() || name.isEmpty())
			return fail("err10004");
		for (Passenger p : passengers.values())
			if (p.phone.equals(phone))
				return fail("err10001");
		Passenger p = new Passenger();
		p.id = nextPassenger++;
		p.phone = phone;
		p.name = name;
		p.email = q.getOrDefault("Email", "");
		p.token = String.format("%04d", random.nextInt(10000));
		p.pin = String.format("%04d", random.nextInt(10000));
		passengers.put(p.id, p);
		System.out.println("SMS to " + phone + ": your validation code is " + p.token);
		Map<String, Object> m = ok();
		m.put("IdPassenger", p.id);
		m.put("IdCompany", null);
		return m;
	}

	private Object editPassenger(Passenger me, Map<String, String> q, HttpExchange ex) throws IOException {
		if (me == null)
			return fail("err10003");
		String phone = q.getOrDefault("Phone", me.phone);
		for (Passenger p : passengers.values())
			if (p != me && p.phone.equals(phone))
				return fail("err10001");
		me.phone = phone;
		me.name = q.getOrDefault("Name", me.name);
		me.email = q.getOrDefault("Email", me.email);
		me.sex = Boolean.parseBoolean(q.get("Sex"));
		me.adaptedTaxi = Boolean.parseBoolean(q.get("AdaptedTaxi"));
		me.shareWithWomen = me.sex && Boolean.parseBoolean(q.get("ShareWithWomen"));
		if (Boolean.parseBoolean(q.get("UploadPhoto"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			me.photo = body.toByteArray();
		}
		Map<String, Object> m = ok();
		m.put("Passenger", passengerJson(me));
		return m;
	}

	private Object newService(Passenger me, Map<String, String> q, int type) {
		if (me == null || !me.validated)
			return fail("err10003");
		Service s = new Service();
		s.type = type;
		s.immediate = type == 0 && Boolean.parseBoolean(q.get("immediate"));
		s.state = type == 0 ? PENDING : PENDING_PASSENGERS;
		s.pickUpAddress = q.getOrDefault("PickUpAddress", "");
		s.pickUpLat = parseInt(q.get("PickUpLat"), 0);
		s.pickUpLon = parseInt(q.get("PickUpLon"), 0);
		s.creditCard = q.get("CreditCard");
		s.codeComplaint = q.get("CodeComplaint");
		s.usePassenger = q.get("UsePassenger");
		s.pickUp = Calendar.getInstance();
		if (!s.immediate) {
			try {
				s.pickUp.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(q.getOrDefault("DateTimePickUp", "")));
			} catch (ParseException e) {
				return fail("err17003");
			}
		}
		if (type == 1) {
			s.destination = destination(parseInt(q.get("IdDestination"), -1));
			if (s.destination == null)
				return fail("err21005");
			s.destinationAddress = s.destination.name;
			s.destinationLat = s.destination.lat;
			s.destinationLon = s.destination.lon;
			s.shareWithWomen = Boolean.parseBoolean(q.get("ShareWithWomen"));
		}
		Rider r = rider(me, q);
		if (r.numPassengers > MAX_SEATS)
			return fail("err21003");
		s.id = nextService++;
		s.riders.add(r);
		services.put(s.id, s);
		Map<String, Object> m = ok();
		m.put("IdService", s.id);
		return m;
	}

	private static Rider rider(Passenger p, Map<String, String> q) {
		Rider r = new Rider();
		r.passenger = p;
		r.numPassengers = Math.max(1, parseInt(q.get("NumPassengers"), 1));
		r.smallCases = Math.max(0, parseInt(q.get("SmallCases"), 0));
		r.largeCases = Math.max(0, parseInt(q.get("LargeCases"), 0));
		return r;
	}

	private Object joinService(Passenger me, Service s, Map<String, String> q) {
		if (me == null || !me.validated)
			return fail("err10003");
		if (s == null || s.type != 1 || s.state != PENDING_PASSENGERS)
			return fail("err21001");
		if (riderOf(s, me) != null)
			return fail("err21002");
		if (s.shareWithWomen && !me.sex)
			return fail("err21004");
		Rider r = rider(me, q);
		int seats = r.numPassengers;
		for (Rider other : s.riders)
			seats += other.numPassengers;
		if (seats > MAX_SEATS)
			return fail("err21003");
		s.riders.add(r);
		return ok();
	}

	private Object cancelService(Passenger me, Service s, String reason) {
		if (s == null || me == null || riderOf(s, me) == null)
			return fail("err17001");
		if (s.state >= FINISHED)
			return fail("err17002");
		if (s.type == 1 && s.riders.get(0).passenger != me) {
			s.riders.remove(riderOf(s, me));
		} else {
			s.state = CANCELLED;
			s.cancelReason = reason;
		}
		return ok();
	}

	private Object vote(Passenger me, Service s, Map<String, String> q) {
		Rider mine = s == null || me == null ? null : riderOf(s, me);
		if (mine == null || s.state != FINISHED)
			return fail("err17001");
		if (mine.voted)
			return fail("err18001");
		mine.voted = true;
		if (Boolean.parseBoolean(q.get("DoVote"))) {
			if (s.taxi != null && String.valueOf(s.taxi.id).equals(q.get("IdTaxi"))) {
				s.taxi.votes++;
				if (Boolean.parseBoolean(q.get("VoteTaxi")))
					s.taxi.goodVotes++;
			}
			for (int i = 0; i < 2; i++) {
				Passenger other = passengers.get(parseInt(q.get("IdPassenger" + i), -1));
				if (other != null && other != me && riderOf(s, other) != null) {
					other.votes++;
					if (Boolean.parseBoolean(q.get("VotePassenger" + i)))
						other.goodVotes++;
				}
			}
		}
		return ok();
	}

	private Object sharedServices(Map<String, String> q) {
		int lat = parseInt(q.get("PickUpLat"), 0), lon = parseInt(q.get("PickUpLon"), 0);
		City city = cityAt(lat, lon);
		if (city == null)
			return fail("err21006");
		int idDestination = parseInt(q.get("IdDestination"), -1);
		String day = q.getOrDefault("DateTimePickUp", "");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy");
		List<Object> list = new ArrayList<Object>();
		for (Service s : sorted(services.values())) {
			if (s.type != 1 || s.state != PENDING_PASSENGERS || cityAt(s.pickUpLat, s.pickUpLon) != city)
				continue;
			if (idDestination != -1 && s.destination.id != idDestination)
				continue;
			if (!day.isEmpty() && !day.equals(dayFormat.format(s.pickUp.getTime())))
				continue;
			list.add(serviceJson(s));
		}
		Map<String, Object> m = ok();
		m.put("Services", list);
		return m;
	}

	/** The taxi side: assigns a taxi (IdTaxi, or the nearest free one), moves it and sets State. */
	private Object dispatch(Service s, Map<String, String> q) {
		if (s == null)
			return fail("err17001");
		int state = parseInt(q.get("State"), s.state);
		if (s.taxi == null && state >= ACCEPTED) {
			Taxi chosen = null;
			int idTaxi = parseInt(q.get("IdTaxi"), -1);
			for (Taxi t : taxis)
				if (idTaxi == -1 ? free(t) && (chosen == null || metres(t.lat, t.lon, s.pickUpLat, s.pickUpLon) < metres(chosen.lat, chosen.lon, s.pickUpLat, s.pickUpLon)) : t.id == idTaxi)
					chosen = t;
			if (chosen == null)
				return fail("err17004");
			s.taxi = chosen;
		}
		if (s.taxi != null && q.containsKey("TaxiLat")) {
			s.taxi.lat = parseInt(q.get("TaxiLat"), s.taxi.lat);
			s.taxi.lon = parseInt(q.get("TaxiLon"), s.taxi.lon);
		}
		if (state == FINISHED && s.state != FINISHED)
			settle(s);
		s.state = state;
		if (s.taxi != null)
			for (Rider r : s.riders)
				sendTo(r.passenger.id, taxiPacket("TaxiPosInService", s.taxi));
		return ok();
	}

	/** A finished service saves each rider money, and a shared one the CO2 of the cars left home. */
	private void settle(Service s) {
		double km = metres(s.pickUpLat, s.pickUpLon, s.destinationLat, s.destinationLon) / 1000;
		for (Rider r : s.riders) {
			if (s.riders.size() > 1) {
				r.passenger.co2 += km * CO2_KG_PER_KM * (s.riders.size() - 1) / s.riders.size();
				r.passenger.money += km * 1.1 * (s.riders.size() - 1) / s.riders.size();
			}
		}
	}

	// ------------------------------------------------------------------ lookups and JSON

	private boolean free(Taxi t) {
		for (Service s : services.values())
			if (s.taxi == t && s.state >= ACCEPTED && s.state <= PICKUP)
				return false;
		return true;
	}

	private Destination destination(int id) {
		for (City c : cities)
			for (Destination d : c.destinations)
				if (d.id == id)
					return d;
		return null;
	}

	private City cityAt(int lat, int lon) {
		for (City c : cities)
			if (metres(lat, lon, c.lat, c.lon) <= c.radius)
				return c;
		return null;
	}

	private static Rider riderOf(Service s, Passenger p) {
		for (Rider r : s.riders)
			if (r.passenger == p)
				return r;
		return null;
	}

	private static List<Service> sorted(java.util.Collection<Service> all) {
		List<Service> list = new ArrayList<Service>(all);
		list.sort((a, b) -> a.pickUp.compareTo(b.pickUp));
		return list;
	}

	/** The passenger's services still in play: a finished one until this passenger has voted. */
	private List<Object> servicesOf(Passenger p) {
		List<Object> list = new ArrayList<Object>();
		for (Service s : sorted(services.values())) {
			Rider r = riderOf(s, p);
			if (r != null && s.state < CANCELLED && !(s.state == FINISHED && r.voted))
				list.add(serviceJson(s));
		}
		return list;
	}

	static double metres(int lat1, int lon1, int lat2, int lon2) {
		double p1 = Math.toRadians(lat1 / 1e6), p2 = Math.toRadians(lat2 / 1e6);
		double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e6);
		double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	private static double score(int good, int votes, double base) {
		return votes == 0 ? base : (double) good / votes;
	}

	private Map<String, Object> passengerJson(Passenger p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("IdPassenger", p.id);
		m.put("Name", p.name);
		m.put("URLPassengerPhoto", p.photo == null ? "" : "http://" + host + ":" + API_PORT + "/photo?id=" + p.id);
		m.put("CO2NotEmitted", String.format(Locale.ROOT, "%.1f kg", p.co2));
		m.put("SavedMoney", String.format(Locale.ROOT, "%.2f EUR", p.money));
		m.put("Score", score(p.goodVotes, p.votes, 0));
		m.put("NumVotes", p.votes);
		m.put("Email", p.email);
		m.put("Phone", p.phone);
		m.put("Sex", p.sex);
		m.put("ShareWithWomen", p.shareWithWomen);
		m.put("AdaptedTaxi", p.adaptedTaxi);
		m.put("Advised", false);
		putNoCompany(m);
		return m;
	}

	/** The stand-in has no company passengers: their company fields are null. */
	private static void putNoCompany(Map<String, Object> m) {
		m.put("IdCompany", null);
		m.put("NameCompany", null);
		m.put("TypePaymentCompany", null);
		m.put("UsePassenger", null);
	}

	private Map<String, Object> serviceJson(Service s) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("IdService", s.id);
		m.put("TypeService", s.type);
		m.put("DateTimePickUp", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(s.pickUp.getTime()));
		m.put("PickUpAddress", s.pickUpAddress);
		m.put("PickUpLat", s.pickUpLat);
		m.put("PickUpLon", s.pickUpLon);
		m.put("StateService", s.state);
		m.put("ShareWithWomen", s.shareWithWomen);
		m.put("Immediate", s.immediate);
		m.put("DestinationAddress", s.destinationAddress);
		m.put("DestinationLat", s.destinationLat);
		m.put("DestinationLon", s.destinationLon);
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		if (s.taxi == null) {
			t.put("IdTaxi", -1);
		} else {
			t.put("IdTaxi", s.taxi.id);
			t.put("Name", s.taxi.name);
			t.put("Score", score(s.taxi.goodVotes, s.taxi.votes, s.taxi.baseScore));
			t.put("URLTaxiPhoto", "");
			t.put("Sentence", s.taxi.sentence);
			t.put("Phone", s.taxi.phone);
			t.put("License", s.taxi.license);
			t.put("NumVotes", s.taxi.votes);
		}
		m.put("Taxi", t);
		List<Object> riders = new ArrayList<Object>();
		for (Rider r : s.riders) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("IdPassenger", r.passenger.id);
			p.put("Name", r.passenger.name);
			p.put("URLPassengerPhoto", "");
			p.put("Score", score(r.passenger.goodVotes, r.passenger.votes, 0));
			p.put("NumVotes", r.passenger.votes);
			p.put("NumPassengers", r.numPassengers);
			p.put("NumSmallCases", r.smallCases);
			p.put("NumLargeCases", r.largeCases);
			putNoCompany(p);
			riders.add(p);
		}
		m.put("Passengers", riders);
		return m;
	}

	// ------------------------------------------------------------------ Google's web services

	private void handleGoogle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String path = ex.getRequestURI().getPath();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// Only reverse geocoding by latlng is served here. It gives at most one result: the
		// nearest street from the data files within 3 km. Google's geocoder also takes an address
		// and returns several results.
		if (path.endsWith("/geocode/json")) {
			int[] at = latLng(q.get("latlng"));
			Street best = null;
			for (Street s : streets)
				if (metres(at[0], at[1], s.lat, s.lon) <= NEAR_METRES
						&& (best == null || metres(at[0], at[1], s.lat, s.lon) < metres(at[0], at[1], best.lat, best.lon)))
					best = s;
			m.put("status", best == null ? "ZERO_RESULTS" : "OK");
			List<Object> results = new ArrayList<Object>();
			if (best != null) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("formatted_address", best.name + ", " + best.number + ", " + best.postalCode + " " + best.locality);
				List<Object> parts = new ArrayList<Object>();
				parts.add(component(best.number, "street_number"));
				parts.add(component(best.name, "route"));
				parts.add(component(best.locality, "locality"));
				parts.add(component(best.postalCode, "postal_code"));
				r.put("address_components", parts);
				results.add(r);
			}
			m.put("results", results);
		} else if (path.endsWith("/place/autocomplete/json")) {
			// Predictions are the data-file streets whose name, with case and accents folded,
			// contains the input, and an empty input gives none. Google's autocomplete ranks
			// places of every kind.
			String input = fold(q.getOrDefault("input", ""));
			List<Object> predictions = new ArrayList<Object>();
			for (int i = 0; i < streets.size(); i++) {
				if (!input.isEmpty() && fold(streets.get(i).name).contains(input)) {
					Map<String, Object> p = new LinkedHashMap<String, Object>();
					p.put("description", streets.get(i).name + ", " + streets.get(i).locality);
					// The reference is the street's index, which the place-details branch reads
					// back; Google's references are opaque tokens.
					p.put("reference", "street-" + i);
					predictions.add(p);
				}
			}
			m.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
			m.put("predictions", predictions);
		} else if (path.endsWith("/place/details/json")) {
			String ref = q.getOrDefault("reference", "");
			int i = ref.startsWith("street-") ? parseInt(ref.substring(7), -1) : -1;
			if (i < 0 || i >= streets.size()) {
				m.put("status", "NOT_FOUND");
			} else {
				// The details carry only geometry and formatted_address, far fewer fields than
				// Google's place details.
				Map<String, Object> location = new LinkedHashMap<String, Object>();
				location.put("lat", streets.get(i).lat / 1e6);
				location.put("lng", streets.get(i).lon / 1e6);
				Map<String, Object> geometry = new LinkedHashMap<String, Object>();
				geometry.put("location", location);
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("formatted_address", streets.get(i).name + ", " + streets.get(i).locality);
				result.put("geometry", geometry);
				m.put("status", "OK");
				m.put("result", result);
			}
		} else if (path.endsWith("/directions/json")) {
			int[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
			Map<String, Object> duration = new LinkedHashMap<String, Object>();
			// The duration is in seconds, as in Google's, but it comes from the straight-line
			// distance at 25 km/h, so 2500 m gives 360 s. Google's directions follow the roads,
			// and their legs also carry distance and steps, which are left out here.
			duration.put("value", (int) Math.round(metres(from[0], from[1], to[0], to[1]) / CITY_SPEED));
			Map<String, Object> leg = new LinkedHashMap<String, Object>();
			leg.put("duration", duration);
			Map<String, Object> route = new LinkedHashMap<String, Object>();
			route.put("legs", List.of(leg));
			m.put("status", "OK");
			m.put("routes", List.of(route));
		} else {
			m.put("status", "INVALID_REQUEST");
		}
		replyJson(ex, m);
	}

	private static Map<String, Object> component(String name, String type) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("long_name", name);
		c.put("short_name", name);
		c.put("types", List.of(type));
		return c;
	}

	private static int[] latLng(String s) {
		String[] parts = s.split(",");
		return new int[] { (int) Math.round(Double.parseDouble(parts[0]) * 1e6), (int) Math.round(Double.parseDouble(parts[1]) * 1e6) };
	}

	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	// ------------------------------------------------------------------ position socket

	private void acceptLines() {
		while (!socketServer.isClosed()) {
			try {
				Socket socket = socketServer.accept();
				Thread reader = new Thread(() -> serveLine(socket), "stand-in line");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveLine(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			lines.put(socket, new PrintWriter(socket.getOutputStream(), true));
			String line;
			while ((line = in.readLine()) != null) {
				Map<String, Object> packet = Json.object(line);
				if (packet != null && "UserPos".equals(packet.get("type")))
					userPos(socket, (Map<?, ?>) packet.get("parameters"));
			}
		} catch (IOException | RuntimeException e) {
			// The app closed the line.
		} finally {
			lines.remove(socket);
			linePassenger.remove(socket);
		}
	}

	/** Answers the free taxis near a position, and the taxi of the passenger's service in play. */
	private void userPos(Socket socket, Map<?, ?> p) {
		int id = parseInt(String.valueOf(p.get("id")), -1);
		if (id != -1)
			linePassenger.put(socket, id);
		int lat = parseInt(String.valueOf(p.get("latitude")), Integer.MIN_VALUE);
		int lon = parseInt(String.valueOf(p.get("longitude")), Integer.MIN_VALUE);
		List<String> out = new ArrayList<String>();
		synchronized (this) {
			if (lat != Integer.MIN_VALUE && lon != Integer.MIN_VALUE)
				for (Taxi t : taxis)
					if (free(t) && metres(lat, lon, t.lat, t.lon) <= NEAR_METRES)
						out.add(taxiPacket("TaxiPos", t));
			Passenger me = passengers.get(id);
			for (Service s : services.values())
				if (me != null && s.taxi != null && (s.state == ONGOING || s.state == PICKUP) && riderOf(s, me) != null)
					out.add(taxiPacket("TaxiPosInService", s.taxi));
		}
		PrintWriter writer = lines.get(socket);
		if (writer != null)
			for (String line : out)
				writer.println(line);
	}

	private void sendTo(int idPassenger, String packet) {
		for (Map.Entry<Socket, Integer> e : linePassenger.entrySet()) {
			PrintWriter writer = lines.get(e.getKey());
			if (e.getValue() == idPassenger && writer != null)
				writer.println(packet);
		}
	}

	private static String taxiPacket(String type, Taxi t) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("id", String.valueOf(t.id));
		params.put("latitude", String.valueOf(t.lat));
		params.put("longitude", String.valueOf(t.lon));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type", type);
		m.put("parameters", params);
		return Json.write(m);
	}
}
