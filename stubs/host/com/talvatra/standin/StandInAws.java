/*
 * Answers each request by the host it was sent to: Cognito and STS get fixed replies, and any
 * other host is served as path-style S3 from a folder, where an empty key lists and any other key
 * is read from disk.
 */
package com.talvatra.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the AWS endpoints that the app's common-resources download reaches through the
 * served AWS SDK (which talks to them unchanged, through the same hosts file and trust store as
 * {@link StandInServer}). Cognito identity and STS are sign-in services: they hand out fixed
 * placeholder identity and credentials. S3 is a small working replacement over a folder with a
 * sub-folder per bucket: ListObjects lists the files under the requested prefix with their sizes,
 * last-modified dates and MD5 ETags, GetObject serves a file (the keys served are recorded), and a
 * HEAD of a bucket gives its region.
 */
final class StandInAws {
    private StandInAws() {
    }

    static void handle(HttpExchange exchange, String host, File buckets, List<String> served) throws Exception {
        if (host.startsWith("cognito-identity.")) {
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            // The same identity and token go to every caller, where Cognito issues one per
            // identity.
            String answer = target.endsWith(".GetId") ? "{\"IdentityId\":\"us-east-1:standin\"}"
                    : "{\"IdentityId\":\"us-east-1:standin\",\"Token\":\"standin-token\"}";
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
            StandInServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else if (host.startsWith("sts.")) {
            String answer = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                    + "<AssumeRoleWithWebIdentityResult><Credentials><AccessKeyId>STANDINKEY</AccessKeyId>"
                    + "<SecretAccessKey>standin-secret</SecretAccessKey><SessionToken>standin-session</SessionToken>"
                    + "<Expiration>" + iso(System.currentTimeMillis() + 3600000L) + "</Expiration></Credentials>"
                    + "<SubjectFromWebIdentityToken>us-east-1:standin</SubjectFromWebIdentityToken>"
                    + "<AssumedRoleUser><Arn>arn:aws:sts::000000000000:assumed-role/standin/app</Arn>"
                    + "<AssumedRoleId>STANDIN:app</AssumedRoleId></AssumedRoleUser></AssumeRoleWithWebIdentityResult>"
                    + "<ResponseMetadata><RequestId>standin</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>";
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            StandInServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            s3(exchange, buckets, served);
        }
    }

    /** Path style: /bucket?prefix=... lists, /bucket/key gets. */
    private static void s3(HttpExchange exchange, File buckets, List<String> served) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        File bucket = new File(buckets, parts[0]);
        // Every bucket reports us-east-1, unlike S3, which gives the bucket's own region.
        exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(bucket.isDirectory() ? 200 : 404, -1);
        } else if (!bucket.isDirectory()) {
            StandInServer.send(exchange, 404, new byte[0]);
        } else if (parts.length == 1 || parts[1].isEmpty()) {
            String prefix = "";
            String query = exchange.getRequestURI().getRawQuery();
            // Only prefix is read from the query; delimiter, marker and max-keys are ignored, so
            // no CommonPrefixes come back, unlike S3.
            if (query != null)
                for (String pair : query.split("&"))
                    if (pair.startsWith("prefix="))
                        prefix = URLDecoder.decode(pair.substring(7), "UTF-8");
            List<String> keys = new ArrayList<String>();
            collect(bucket, "", prefix, keys);
            Collections.sort(keys);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + parts[0] + "</Name><Prefix>"
                    + prefix + "</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
            for (String key : keys) {
                File file = new File(bucket, key);
                xml.append("<Contents><Key>").append(key).append("</Key><LastModified>").append(iso(file.lastModified()))
                        .append("</LastModified><ETag>&quot;").append(md5(file)).append("&quot;</ETag><Size>").append(file.length())
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            StandInServer.send(exchange, 200, xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(bucket, parts[1]);
            if (!file.isFile()) {
                StandInServer.send(exchange, 404, new byte[0]);
                return;
            }
            synchronized (served) {
                served.add(parts[1]);
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            StandInServer.send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void collect(File folder, String path, String prefix, List<String> keys) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String key = path + file.getName();
            if (file.isDirectory()) collect(file, key + "/", prefix, keys);
            else if (key.startsWith(prefix)) keys.add(key);
        }
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
