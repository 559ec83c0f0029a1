/*
 * Loads page locator definitions from a MongoDB collection into a map of pages keyed by page
 * title. The constructor builds a client from configuration with Stable API version 1, then pings
 * the database so a bad connection fails at construction rather than at first read.
 * downloadLocators reads every document of the configured collection and turns its embedded
 * selectors into selector objects. closeConnection releases the client once callers are done with
 * it.
 */
package ta.entities;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerApi;
import com.mongodb.ServerApiVersion;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.utilities.Configuration;

public class MongoLocatorsManager implements ILocatorsManager{

    private final Logger LOG = LoggerFactory.getLogger(MongoLocatorsManager.class);

    private String databaseName, collection;
    private MongoClient mongoClient;

    public MongoLocatorsManager(){
        // The connection string falls back to a local server on the default port when mongo.db.uri
        // is not configured.
        String uri =  Configuration.get("mongo.db.uri","mongodb://localhost:27017/");
        ServerApi serverApi = ServerApi.builder()
                .version(ServerApiVersion.V1)
                .build();

        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri))
                .serverApi(serverApi)
                .build();

        this.mongoClient = MongoClients.create(settings);
        this.databaseName =  Configuration.get("mongo.db.database","TafDev");
        this.collection =  Configuration.get("mongo.db.collection","locator");
        // If the ping fails, the client is closed before the exception is rethrown, so a failed
        // construction does not leave an open client behind.
        try {
            testConnection();
        } catch (RuntimeException e) {
            mongoClient.close();
            throw e;
        }

    }

    @Override
    public Map<String,MongoLocatorPage> downloadLocators(ILocatorsProvider provider) {
        // An unfiltered find, so every document in the collection becomes one page entry.
        FindIterable<Document> locators = this.mongoClient
                                            .getDatabase(databaseName)
                                            .getCollection( collection )
                                            .find();

        Map<String,MongoLocatorPage> locatorPageMap = new HashMap<>();
        MongoCursor<Document> cursor = locators.iterator();

        while (cursor.hasNext()){

            Document locator = cursor.next();
            String pageTitle = locator.getString("page_title");
            Map<String, MongoSelector> pageSelectorsMap = new HashMap<>();
            List<MongoSelector> pageSelectors = new ArrayList<>();
            // Each document is expected to carry a selectors array of embedded documents, each
            // with name, xpath, status, visible and enabled fields.
            List<Document> selectorsDocs = locator.getList("selectors",Document.class);

            for( Document selector : selectorsDocs ){

                String selectorName = selector.getString("name");

                MongoSelector selectorInstance = new MongoSelector(selectorName,
                        selector.getString("xpath"),
                        selector.getString("status"),
                        selector.getBoolean("visible"),
                        selector.getBoolean("enabled"));

                pageSelectorsMap.put(selectorName,selectorInstance);
                pageSelectors.add(selectorInstance);
            }

            MongoLocatorPage locPage =  new MongoLocatorPage(
                       locator.getString("page"),
                               locator.getString("project"),
                               pageTitle,
                       pageSelectors);

            // Keyed by page_title: when two documents share a title, only the one read last
            // remains in the map.
            locatorPageMap.put(pageTitle ,locPage);

        }
        // The cursor is closed after the loop, and an empty collection yields an empty map.
        cursor.close();

        return locatorPageMap;
    }

    private  void testConnection(){

        // The ping command asks the server to reply without doing any work, which checks that the
        // server answers on this database.
        Bson command = new BsonDocument("ping", new BsonInt64(1));
        Document commandResult = this.mongoClient.getDatabase(this.databaseName).runCommand(command);

        if(commandResult.isEmpty()){
            throw new RuntimeException("Could not connect to MongoDB, ping failed");
        }

        LOG.info("Pinged your deployment. You successfully connected to MongoDB!");

    }

    public void closeConnection(){
        this.mongoClient.close();
    }
}
