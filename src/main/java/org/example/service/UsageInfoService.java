/*
 * Serves three JSON endpoints under /test: a usage figure per id, a regional receipt that
 * multiplies posted usage by a currency rate, and a payment settlement that assigns reference
 * numbers. Both figures and reference numbers live in static maps that persist across requests;
 * the two methods touching them are synchronized so check-then-insert is not interleaved.
 */
package org.example.service;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Service that reports usage, computes regional usage receipts and settles payments.
 */
@Path("/test")
public class UsageInfoService {

    // Usage per id, generated once and reused on later requests.
    static Map usageMap = new HashMap();

    // Reference number per settled payment id.
    public static Map paymentInfo = new HashMap();


    Gson gson = new Gson();

    @GET
    @Path("/usageinfo/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized String usage(@PathParam("id") String id) {
        double usage = 0.0;

        if (!usageMap.containsKey(id)) {
            // A new id gets a random value in [0.0, 1001.0), stored so later calls for that id
            // return the same figure.
            usage = ThreadLocalRandom.current().nextDouble(0.0, 1001.0);
            usageMap.put(id, usage);
        }
        else {
            usage = (double) usageMap.get(id);
        }

        System.out.println(String.format("{ 'usage': %f }", usage));
        // Locale.ROOT forces a '.' decimal separator so the body stays valid JSON; %f prints six
        // decimals, e.g. 42.5 becomes 42.500000.
        return String.format(Locale.ROOT, "{ \"usage\": %f }", usage);
    }

    @POST
    @Path("/usagedata/{region}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String usageReceipt(@PathParam("region") String region, UsageInfo usageInfo) {
        String currency = "";
        float rate = 0.0f;
        double value;



        // An unmatched region leaves currency empty and rate 0, so value is 0.
        if (region.toLowerCase().equals("srilanka")) {
            currency = "lkr";
            rate = 1.5f;
        }

        else if (region.toLowerCase().equals("us")) {
            currency = "usd";
            rate = 0.2f;
        }

        else if (region.toLowerCase().equals("canada")) {
            currency = "cnd";
            rate = 0.4f;
        }

        // The float rate widens to double: usage 100 in "us" gives about 20.0000003, printed as
        // 20.000000.
        value = usageInfo.getUsage() * rate;

        System.out.println(String.format("{ 'currency': '%s', 'rate': %f, 'value': %f }", currency, rate, value));
        return String.format(Locale.ROOT, "{ \"currency\": \"%s\", \"rate\": %f, \"value\": %f }", currency, rate, value);
    }

    @POST
    @Path("/settlepayment")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized String paymentSettlement(UsageData usageData) {
        // The int id is boxed like the keys stored below, so a repeated id returns its earlier
        // reference number as a duplicate.
        if (paymentInfo.containsKey(usageData.getId())) {
            System.out.println("Received");
            // gson.toJson quotes and escapes the currency, so its %s needs no quotes; a null
            // currency becomes the text "null".
            return String.format(Locale.ROOT, "{ \"id\": %d, \"rate\": %f, \"currency\": %s, \"usage\": %f, \"value\": %f, \"referenceNumber\": %d, \"status\": \"%s\" }", usageData.getId(), usageData.getRate(), gson.toJson(String.valueOf(usageData.getCurrency())), usageData.getUsage(), usageData.getValue(), paymentInfo.get(usageData.getId()), "duplicate request");
        }

        else {
            // Reference numbers range from 0 to 999999.
            int refNumber = ThreadLocalRandom.current().nextInt(0, 1000000);
            paymentInfo.put(usageData.getId(), refNumber);

            System.out.println("Received");
            return String.format(Locale.ROOT, "{ \"id\": %d, \"rate\": %f, \"currency\": %s, \"usage\": %f, \"value\": %f, \"referenceNumber\": %d, \"status\": \"%s\" }", usageData.getId(), usageData.getRate(), gson.toJson(String.valueOf(usageData.getCurrency())), usageData.getUsage(), usageData.getValue(), refNumber, "success");
        }
    }
}
