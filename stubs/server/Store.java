// Part of the stand-in for the shop's web API (see StoreServer.java); not the shop's own server code.
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shop's state (seeded from store-data.json) and every API method, each answer computed from
 * that state and the request. Wish lists, carts, orders and tickets belong to a customer; a
 * session (the ASP.NET_SessionId cookie) names the customer it was opened for.
 */
@SuppressWarnings("unchecked")
final class Store {
    /** Returned by a method to send a response with no "d" key, which makes the app ask for login. */
    static final Object NO_D = new Object();
    /** Returned for an unknown method or path. */
    static final Object UNKNOWN = new Object();

    static final int PAGE_SIZE = 10;
    private static final Set<String> FORM_CODES = Set.of("CHCK", "CNCL", "CHNG", "TRCK", "SHRT", "WRNG",
            "DFTV", "RTRN", "VOLM", "ACCT", "RQST", "GNRL", "LEGL");
    private static final Set<String> NO_ORDER_FORMS = Set.of("LEGL", "ACCT", "VOLM", "GNRL", "RQST");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final List<Map<String, Object>> categories;
    private final Map<Integer, Map<String, Object>> categoryById = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> products = new LinkedHashMap<>();
    private final List<Map<String, Object>> reviews;
    private final Map<String, Map<String, Object>> customers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tickets = new LinkedHashMap<>();
    private final Map<String, Object> rates;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Map<String, Object>> pushSubscriptions = new LinkedHashMap<>();
    private final Map<String, byte[]> attachments = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(String seedJson) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(seedJson);
        categories = maps(seed.get("Categories"));
        for (Map<String, Object> c : categories) {
            categoryById.put(integer(c.get("ID")), c);
        }
        for (Map<String, Object> p : maps(seed.get("Products"))) {
            products.put(integer(p.get("SKU")), p);
        }
        reviews = maps(seed.get("Reviews"));
        reviews.sort(Comparator.comparing((Map<String, Object> r) -> str(r.get("Date"))).reversed());
        for (Map<String, Object> c : maps(seed.get("Customers"))) {
            Map<String, Object> cart = new LinkedHashMap<>();
            ((Map<String, Object>) c.get("Cart")).forEach((k, v) -> cart.put(k, integer(v)));
            c.put("Cart", cart);
            ((Map<String, Object>) c.get("WishLists")).putIfAbsent("", new ArrayList<>());
            customers.put(str(c.get("Email")).toLowerCase(Locale.ROOT), c);
        }
        for (Map<String, Object> o : maps(seed.get("Orders"))) {
            orders.put(str(o.get("ON")), o);
        }
        for (Map<String, Object> t : maps(seed.get("Tickets"))) {
            tickets.put(str(t.get("Number")), t);
        }
        rates = (Map<String, Object>) seed.get("Rates");
    }

    // ---- GET API.ashx?get=... ----

    synchronized Object get(String what, Map<String, String> q) {
        switch (String.valueOf(what).toLowerCase(Locale.ROOT)) {
            case "products": return searchProducts(q);
            case "specificproducts": return specificProducts(q.getOrDefault("SKUs", ""));
            case "reviews": return reviews(intParam(q, "SKU"), intParam(q, "PageIndex"));
            case "fx": return obj("Symbols", new ArrayList<>(rates.keySet()), "Rates", new ArrayList<>(rates.values()));
            case "subcategories": return subcategories();
            default: return UNKNOWN;
        }
    }

    private Object searchProducts(Map<String, String> q) {
        int sku = intParam(q, "SKU");
        if (sku != 0) {
            Map<String, Object> p = products.get(sku);
            return obj("ResultsCount", p == null ? 0 : 1, "Products", p == null ? null : List.of(details(p)));
        }
        int category = intParam(q, "CategoryID");
        String[] words = q.getOrDefault("SearchKeywords", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : products.values()) {
            String text = (str(p.get("Name")) + " " + str(p.get("Tagline"))).toLowerCase(Locale.ROOT);
            boolean match = visible(p) && inCategory(p, category);
            for (String w : words) {
                match &= text.contains(w);
            }
            if (match) {
                hits.add(p);
            }
        }
        // Counts per category of every match, before the Filters narrow them.
        Map<Integer, Integer> perCategory = new TreeMap<>();
        for (Map<String, Object> p : hits) {
            perCategory.merge(integer(p.get("CategoryID")), 1, Integer::sum);
        }
        List<Object> facets = new ArrayList<>();
        perCategory.forEach((id, n) -> facets.add(obj("ID", id, "ProductCount", n)));
        Matcher m = Pattern.compile("CategoryID=(-?\\d+)").matcher(q.getOrDefault("Filters", ""));
        boolean filtered = m.find();
        if (filtered) {
            int filter = Integer.parseInt(m.group(1));
            hits.removeIf(p -> !inCategory(p, filter));
        }
        sort(hits, q.getOrDefault("SortOption", ""), category == -1);
        int pageIndex = intParam(q, "PageIndex");
        Map<String, Object> d = page(hits, pageIndex);
        if (((List<?>) d.get("Products")).isEmpty()) {
            d.put("Products", null);
        }
        // The app rebuilds its category spinner (and resets its choice) from every Categories it
        // gets, so they come only with the first page of an unfiltered list above leaf level.
        Map<String, Object> c = categoryById.get(category);
        if (pageIndex == 0 && !filtered && (c == null || integer(c.get("ParentID")) == 0)) {
            d.put("Categories", facets);
        }
        if (categoryById.containsKey(category)) {
            d.put("CategoryName", categoryById.get(category).get("ShortName"));
        }
        return d;
    }

    private boolean visible(Map<String, Object> p) {
        Map<String, Object> c = categoryById.get(integer(p.get("CategoryID")));
        if (c == null || !bool(c.get("Enabled"))) {
            return false;
        }
        Map<String, Object> parent = categoryById.get(integer(c.get("ParentID")));
        return parent == null || bool(parent.get("Enabled"));
    }

    /** Ids of 0 and below (new arrivals, site search) cover everything; an id ending in 99 covers its children. */
    private boolean inCategory(Map<String, Object> p, int category) {
        int own = integer(p.get("CategoryID"));
        if (category <= 0 || own == category) {
            return true;
        }
        Map<String, Object> c = categoryById.get(own);
        return category % 100 == 99 && c != null && integer(c.get("ParentID")) == category;
    }

    private void sort(List<Map<String, Object>> list, String option, boolean newestByDefault) {
        Comparator<Map<String, Object>> bySku = Comparator.comparing(p -> integer(p.get("SKU")));
        Comparator<Map<String, Object>> byDate = Comparator.comparing(p -> str(p.get("Added")));
        Comparator<Map<String, Object>> byPrice = Comparator.comparing(p -> dbl(p.get("Price")));
        switch (option) {
            case "pop": list.sort(Comparator.comparing((Map<String, Object> p) -> reviewsOf(p).size())
                    .reversed().thenComparing(bySku)); break;
            case "date_desc": list.sort(byDate.reversed().thenComparing(bySku)); break;
            case "price_desc": list.sort(byPrice.reversed().thenComparing(bySku)); break;
            case "price": list.sort(byPrice.thenComparing(bySku)); break;
            default:
                if (newestByDefault) {
                    list.sort(byDate.reversed().thenComparing(bySku));
                }
        }
    }

    /** {"ResultsCount": n, "Products": [cards of the page]} with pages of PAGE_SIZE. */
    private Map<String, Object> page(List<Map<String, Object>> all, int index) {
        List<Object> cards = new ArrayList<>();
        for (Map<String, Object> p : pageOf(all, index)) {
            cards.add(card(p));
        }
        return obj("ResultsCount", all.size(), "Products", cards);
    }

    /** The items of page index (from 0; a negative index is page 0), PAGE_SIZE to a page. */
    private static <T> List<T> pageOf(List<T> all, int index) {
        int from = Math.min(Math.max(index, 0) * PAGE_SIZE, all.size());
        return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
    }

    private Map<String, Object> card(Map<String, Object> p) {
        List<Map<String, Object>> rs = reviewsOf(p);
        double rating = rs.stream().mapToDouble(r -> dbl(r.get("Overall"))).average().orElse(0);
        return obj("SKU", p.get("SKU"), "Name", p.get("Name"), "Tagline", p.get("Tagline"),
                "Price", dbl(p.get("Price")), "ThumbnailURL", p.get("ThumbnailURL"),
                "ProductRating", Math.round(rating * 10) / 10.0, "ProductRatingSampleSize", rs.size(),
                "NonFreeShipping", bool(p.get("NonFreeShipping")), "CategoryID", p.get("CategoryID"),
                "IsDiscontinued", bool(p.get("IsDiscontinued")), "IsSoldOut", bool(p.get("IsSoldOut")));
    }

    private Map<String, Object> details(Map<String, Object> p) {
        Map<String, Object> d = card(p);
        List<Object> related = new ArrayList<>();
        for (Object sku : list(p.get("Related"))) {
            Map<String, Object> r = products.get(integer(sku));
            if (r != null && visible(r)) {
                related.add(card(r));
            }
        }
        d.put("OptionName", p.get("OptionName"));
        d.put("Specifications", p.get("Specifications"));
        d.put("Description", p.get("Description"));
        d.put("ThreadCount", integer(p.getOrDefault("ThreadCount", 0L)));
        d.put("RelatedProducts", related.isEmpty() ? null : related);
        return d;
    }

    private List<Map<String, Object>> reviewsOf(Map<String, Object> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : reviews) {
            if (integer(r.get("SKU")) == integer(p.get("SKU"))) {
                out.add(r);
            }
        }
        return out;
    }

    private Object specificProducts(String skus) {
        List<Object> out = new ArrayList<>();
        for (String s : skus.split(",")) {
            Map<String, Object> p = s.isBlank() ? null : products.get(integerOrZero(s.trim()));
            if (p != null) {
                out.add(card(p));
            }
        }
        return obj("Products", out);
    }

    private Object reviews(int sku, int pageIndex) {
        Map<String, Object> p = products.get(sku);
        List<Map<String, Object>> all = p == null ? List.of() : reviewsOf(p);
        Map<String, Object> d = obj("ResultsCount", all.size());
        String[][] columns = {{"ID", "ID"}, {"Username", "Username"}, {"Timestamp", "Date"}, {"SKU", "SKU"},
            {"Summary", "Summary"}, {"Pros", "Pros"}, {"Cons", "Cons"}, {"Review", "Review"}, {"IsOwner", null},
            {"OverallRating", "Overall"}, {"BuildQualityRating", "BuildQuality"}, {"PriceRating", "Price"},
            {"UsefulnessRating", "Usefulness"}};
        List<Map<String, Object>> shown = pageOf(all, pageIndex);
        for (String[] col : columns) {
            List<Object> values = new ArrayList<>();
            for (Map<String, Object> r : shown) {
                Object v = col[1] == null ? Boolean.FALSE : r.get(col[1]);
                if (col[0].equals("Timestamp")) {
                    long ms = LocalDate.parse(str(v)).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
                    v = "/Date(" + ms + ")/";
                }
                values.add(v);
            }
            d.put(col[0], values);
        }
        return d;
    }

    private Object subcategories() {
        String[] keys = {"ID", "ParentID", "ShortName", "ProductCount", "SortOrder", "Enabled"};
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : keys) {
            d.put(k, new ArrayList<>());
        }
        int order = 0;
        for (Map<String, Object> c : categories) {
            int id = integer(c.get("ID"));
            long count = products.values().stream().filter(p -> visible(p) && inCategory(p, id)).count();
            Object[] row = {id, integer(c.get("ParentID")), c.get("ShortName"), count, order++,
                bool(c.get("Enabled"))};
            for (int i = 0; i < keys.length; i++) {
                ((List<Object>) d.get(keys[i])).add(row[i]);
            }
        }
        return d;
    }

    // ---- POST Apps.asmx/<method> ----

    /** Answers an Apps.asmx method; cookie[0] receives the new session id of a successful login. */
    synchronized Object post(String method, Map<String, Object> body, String session, String[] cookie) {
        Map<String, Object> me = session == null ? null : customers.get(sessions.get(session));
        switch (method) {
            case "Authenticate": return authenticate(str(body.get("Email")), str(body.get("HashedPassword")), cookie);
            case "PlatformSignIn": return platformSignIn(body, cookie);
            case "SubscribePushMessage": return subscribe(body, me);
            case "GetSSOTicket": return me == null ? "" : randomId(32);
            default:
        }
        if (me == null) {
            switch (method) {
                case "GetWishlistProducts": return obj("ResultsCount", 0);
                case "UpdateWishlistProducts":
                case "BatchUpdateWishlistProducts": return false;
                case "CreateNewTicket":
                case "CreateTicketResponse": return NO_D;
                default: return isKnownPost(method) ? null : UNKNOWN;
            }
        }
        Map<String, List<Object>> lists = (Map<String, List<Object>>) me.get("WishLists");
        switch (method) {
            case "GetShoppingCart": return cart(me);
            case "BatchUpdateShoppingCart": return updateCart(me, list(body.get("SKUs")), list(body.get("Quantities")));
            case "GetWishlistNames": {
                List<Object> names = new ArrayList<>(lists.keySet());
                names.remove("");
                return names;
            }
            case "GetWishlistProducts": {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Object sku : lists.getOrDefault(str(body.get("Wishlist")), List.of())) {
                    if (products.containsKey(integer(sku))) {
                        items.add(products.get(integer(sku)));
                    }
                }
                sort(items, str(body.get("SortOption")), false);
                return page(items, integer(body.get("PageIndex")));
            }
            case "UpdateWishlistProducts":
                return updateWishlist(lists, str(body.get("ListName")), Collections.singletonList(body.get("SKU")), bool(body.get("Add")));
            case "BatchUpdateWishlistProducts":
                return updateWishlist(lists, str(body.get("ListName")), list(body.get("SKUs")), bool(body.get("Add")));
            case "GetOrders": return orders(me, bool(body.get("OutstandingOnly")));
            case "GetShipments": return shipments(me, str(body.get("OrderNumber")));
            case "GetTickets": return tickets(me, bool(body.get("OpenOnly")));
            case "GetTicket": {
                Map<String, Object> t = tickets.get(str(body.get("TicketNumber")));
                return t == null || !t.get("Email").equals(me.get("Email")) ? null : obj("TicketResponses", t.get("Responses"));
            }
            case "CreateNewTicket": return createTicket(me, body);
            case "CreateTicketResponse": return replyToTicket(me, body);
            default: return UNKNOWN;
        }
    }

    private static boolean isKnownPost(String method) {
        return Set.of("GetShoppingCart", "BatchUpdateShoppingCart", "GetWishlistNames", "GetOrders",
                "GetShipments", "GetTickets", "GetTicket").contains(method);
    }

    static String hash(String password, String email) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((password + email).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private Object authenticate(String email, String hashed, String[] cookie) {
        Map<String, Object> c = customers.get(email.toLowerCase(Locale.ROOT));
        boolean ok;
        try {
            ok = c != null && (hash(str(c.get("Password")), email).equals(hashed)
                    || hash(str(c.get("Password")), str(c.get("Email"))).equals(hashed));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!ok) {
            return obj("Success", false, "CustomerName", "");
        }
        cookie[0] = openSession(c);
        return obj("Success", true, "CustomerName", c.get("Name"));
    }

    /** The stand-in trusts the platform's token; it only has to name a known customer. */
    private Object platformSignIn(Map<String, Object> body, String[] cookie) {
        Map<String, Object> c = customers.get(str(body.get("Email")).toLowerCase(Locale.ROOT));
        if (c == null || str(body.get("UserIdToken")).isBlank() || str(body.get("PlatformName")).isBlank()) {
            return obj("Success", false, "Email", null, "CustomerName", "");
        }
        cookie[0] = openSession(c);
        return obj("Success", true, "Email", c.get("Email"), "CustomerName", c.get("Name"));
    }

    private String openSession(Map<String, Object> customer) {
        String id = randomId(24);
        sessions.put(id, str(customer.get("Email")).toLowerCase(Locale.ROOT));
        return id;
    }

    String randomId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    private Object subscribe(Map<String, Object> body, Map<String, Object> me) {
        Map<String, Object> s = new LinkedHashMap<>(body);
        s.put("Email", me == null ? null : me.get("Email"));
        pushSubscriptions.put(str(body.get("DeviceID")), s);
        return true;
    }

    synchronized List<Map<String, Object>> pushSubscriptions() {
        return new ArrayList<>(pushSubscriptions.values());
    }

    private Object cart(Map<String, Object> me) {
        Map<String, Object> cart = (Map<String, Object>) me.get("Cart");
        List<Object> skus = new ArrayList<>();
        for (String k : cart.keySet()) {
            skus.add(Integer.parseInt(k));
        }
        return obj("SKU", skus, "Quantity", new ArrayList<>(cart.values()));
    }

    private Object updateCart(Map<String, Object> me, List<Object> skus, List<Object> quantities) {
        Map<String, Object> cart = (Map<String, Object>) me.get("Cart");
        for (int i = 0; i < Math.min(skus.size(), quantities.size()); i++) {
            int sku = integer(skus.get(i));
            int qty = integer(quantities.get(i));
            if (qty <= 0) {
                cart.remove(String.valueOf(sku));
            } else if (products.containsKey(sku)) {
                cart.put(String.valueOf(sku), qty);
            }
        }
        return cart(me);
    }

    private Object updateWishlist(Map<String, List<Object>> lists, String name, List<Object> skus, boolean add) {
        for (Object s : skus) {
            if (!products.containsKey(integer(s))) {
                return false;
            }
        }
        if (!add && !lists.containsKey(name)) {
            return false;
        }
        List<Object> items = lists.computeIfAbsent(name, k -> new ArrayList<>());
        for (Object s : skus) {
            Long sku = (long) integer(s);
            items.removeIf(x -> integer(x) == sku);
            if (add) {
                items.add(0, sku);
            }
        }
        return true;
    }

    private List<Map<String, Object>> ordersOf(Map<String, Object> me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) {
            if (o.get("Email").equals(me.get("Email"))) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparing((Map<String, Object> o) -> str(o.get("Placed"))).reversed());
        return out;
    }

    /** An order is outstanding while one of its shipments is neither shipped nor cancelled. */
    private static boolean outstanding(Map<String, Object> order) {
        return maps(order.get("Shipments")).stream().anyMatch(s -> !bool(s.get("Shipped")) && !bool(s.get("Cancelled")));
    }

    private Object orders(Map<String, Object> me, boolean outstandingOnly) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : ordersOf(me)) {
            if (!outstandingOnly || outstanding(o)) {
                out.add(obj("ON", o.get("ON"), "Placed", o.get("Placed"), "Outstanding", outstanding(o)));
            }
        }
        return obj("Orders", out);
    }

    private Object shipments(Map<String, Object> me, String orderNumber) {
        Map<String, Object> order = orders.get(orderNumber);
        List<Object> out = new ArrayList<>();
        if (order == null || !order.get("Email").equals(me.get("Email"))) {
            return obj("Shipments", out);
        }
        for (Map<String, Object> s : maps(order.get("Shipments"))) {
            Map<String, Object> ship = obj("Address", s.get("Address"), "Status", s.get("Status"),
                    "ShippingMethodCode", s.get("ShippingMethodCode"), "TrackingNumber", s.get("TrackingNumber"),
                    "SEQ", String.valueOf(s.get("SEQ")), "Updated", s.get("Updated"),
                    "PackageImageBase64", s.get("PackageImageBase64"));
            String[] keys = {"SKUs", "Names", "Qtys", "Prices", "ThumbnailURLs", "ItemStatusAtOrder", "ItemETAAtOrder"};
            List<List<Object>> columns = new ArrayList<>();
            for (String k : keys) {
                columns.add(new ArrayList<>());
            }
            for (Map<String, Object> item : maps(s.get("Items"))) {
                Map<String, Object> p = products.get(integer(item.get("SKU")));
                Object thumb = p == null ? null : p.get("ThumbnailURL");
                Object[] row = {item.get("SKU"), p == null ? "SKU " + item.get("SKU") : p.get("Name"),
                    String.valueOf(item.get("Qty")), String.format(Locale.US, "$%.2f", dbl(item.get("Price"))),
                    thumb == null ? "" : thumb, item.get("Status"), item.get("ETA")};
                for (int i = 0; i < keys.length; i++) {
                    columns.get(i).add(row[i]);
                }
            }
            ship.put(keys[0], columns.get(0));
            ship.put("Shipped", bool(s.get("Shipped")));
            ship.put("Cancelled", bool(s.get("Cancelled")));
            for (int i = 1; i < keys.length; i++) {
                ship.put(keys[i], columns.get(i));
            }
            out.add(ship);
        }
        return obj("Shipments", out);
    }

    private Object tickets(Map<String, Object> me, boolean openOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : tickets.values()) {
            if (!t.get("Email").equals(me.get("Email")) || (openOnly && (bool(t.get("Closed")) || bool(t.get("Resolved"))))) {
                continue;
            }
            List<Map<String, Object>> rs = maps(t.get("Responses"));
            Map<String, Object> last = rs.get(rs.size() - 1);
            out.add(obj("Number", t.get("Number"), "ON", t.get("ON"), "Type", t.get("Type"),
                    "Resolved", bool(t.get("Resolved")), "WaitCust", bool(t.get("WaitCust")), "Closed", bool(t.get("Closed")),
                    "Updated", last.get("Created"), "Count", rs.size(), "LastIsStaff", bool(last.get("IsStaff")),
                    "LastAuthor", bool(last.get("IsStaff")) ? last.get("Name") : me.get("Name"),
                    "LastMessage", html(str(last.get("Message")))));
        }
        out.sort(Comparator.comparing((Map<String, Object> t) -> str(t.get("Updated")))
                .thenComparing(t -> str(t.get("Number"))).reversed());
        return obj("Tickets", out);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />");
    }

    /** Thrown with the message a rejected ticket request answers. */
    @SuppressWarnings("serial")
    private static final class Rejected extends RuntimeException {
        Rejected(String message) {
            super(message);
        }
    }

    /** Builds a customer's response from Content and the attachments. */
    private Map<String, Object> response(Map<String, Object> body) {
        String content = str(body.get("Content"));
        if (content.trim().length() < 2) {
            throw new Rejected("Please write a longer message.");
        }
        List<Object> data = list(body.getOrDefault("Base64Attachments", List.of()));
        List<Object> names = list(body.getOrDefault("AttachmentFileNames", List.of()));
        if (data.size() != names.size()) {
            throw new Rejected("Attachments and file names do not match.");
        }
        List<Object> attNames = new ArrayList<>();
        List<Object> attTokens = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (str(data.get(i)).isEmpty()) {
                continue;
            }
            try {
                byte[] bytes = Base64.getMimeDecoder().decode(str(data.get(i)));
                String token = randomId(16);
                attachments.put(token, bytes);
                attNames.add(str(names.get(i)));
                attTokens.add(token);
            } catch (IllegalArgumentException e) {
                throw new Rejected("Attachment " + (i + 1) + " could not be read.");
            }
        }
        return obj("Message", content, "Notes", null, "AttNames", attNames, "AttTokens", attTokens,
                "IsStaff", false, "Name", "", "Created", LocalDateTime.now().format(STAMP));
    }

    private Object createTicket(Map<String, Object> me, Map<String, Object> body) {
        String form = str(body.get("FormCode"));
        String on = str(body.get("OrderNumber")).trim();
        if (!FORM_CODES.contains(form)) {
            return obj("Success", false, "Message", "Unknown ticket type " + form + ".");
        }
        boolean ownsOrder = ordersOf(me).stream().anyMatch(o -> o.get("ON").equals(on));
        if ((!NO_ORDER_FORMS.contains(form) || !on.isEmpty()) && !ownsOrder) {
            return obj("Success", false, "Message", "Order number " + on + " was not found on your account.");
        }
        Map<String, Object> first;
        try {
            first = response(body);
        } catch (Rejected e) {
            return obj("Success", false, "Message", e.getMessage());
        }
        int next = tickets.keySet().stream().mapToInt(n -> integerOrZero(n.substring(1))).max().orElse(0) + 1;
        String number = String.format("T%09d", next);
        List<Object> responses = new ArrayList<>();
        responses.add(first);
        tickets.put(number, obj("Number", number, "Email", me.get("Email"), "ON", on.isEmpty() ? null : on,
                "Type", form, "Resolved", false, "WaitCust", false, "Closed", false, "Responses", responses));
        return obj("Success", true, "Message", number);
    }

    private Object replyToTicket(Map<String, Object> me, Map<String, Object> body) {
        Map<String, Object> t = tickets.get(str(body.get("TicketNumber")));
        if (t == null || !t.get("Email").equals(me.get("Email"))) {
            return obj("Success", false, "Message", "Ticket " + body.get("TicketNumber") + " was not found.");
        }
        if (bool(t.get("Closed"))) {
            return obj("Success", false, "Message", "Ticket " + t.get("Number") + " is closed.");
        }
        try {
            ((List<Object>) t.get("Responses")).add(response(body));
        } catch (Rejected e) {
            return obj("Success", false, "Message", e.getMessage());
        }
        t.put("Resolved", false);
        t.put("WaitCust", false);
        return obj("Success", true, "Message", "Your reply was added to ticket " + t.get("Number") + ".");
    }

    /** An attachment's bytes, if the token is known and the session's customer owns the ticket. */
    synchronized byte[] attachment(String token, String session) {
        Object email = session == null ? null : sessions.get(session);
        for (Map<String, Object> t : tickets.values()) {
            for (Map<String, Object> r : maps(t.get("Responses"))) {
                if (list(r.get("AttTokens")).contains(token) && str(t.get("Email")).equalsIgnoreCase(str(email))) {
                    return attachments.get(token);
                }
            }
        }
        return null;
    }

    // ---- small helpers ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static <T> List<T> list(Object o) {
        return o instanceof List ? (List<T>) o : new ArrayList<>();
    }

    static List<Map<String, Object>> maps(Object o) {
        return list(o);
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(str(o));
    }

    static double dbl(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o));
    }

    static int integer(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : integerOrZero(str(o));
    }

    static int integerOrZero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intParam(Map<String, String> q, String key) {
        return integerOrZero(q.getOrDefault(key, "0"));
    }
}
