/*
 * Builds an aggregate view of a user by reading the user through AutoUserRepo and then pulling one
 * linked document from each MongoDB collection whose name starts with "src_". Source documents are
 * tied to a user by a "userid" field, which updateConnected writes and the aggregation reads back.
 * Each found document is stored under its instance name, which is the collection name without the
 * prefix. Collection access goes through MongoDbFactory, while MongoTemplate only lists the
 * collection names.
 */
package com.peldeza.data;

import com.peldeza.persistence.domain.User;
import com.peldeza.persistence.repository.AutoUserRepo;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javers.core.Javers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Controller;

@Controller
@DependsOn("attributeService")
public class DBDriverUserOperations implements UserOperations {
    private static final Logger log = LoggerFactory.getLogger(DBDriverUserOperations.class);

    private Mongo mongo;
    private String databaseName;

    private final AutoUserRepo autoUserRepo;
    private final MongoDbFactory mongoDbFactory;
    private final MongoTemplate mongoTemplate;
    private final Javers javers;

    @Autowired
    public DBDriverUserOperations(Mongo mongo, AutoUserRepo autoUserRepo,
            MongoDbFactory mongoDbFactory,
            @Qualifier("mongoTemplate") MongoTemplate mongoTemplate,
            @Qualifier("javers") Javers javers) {
        log.info("constructing DBDriverUserOperations with mongo");
        this.mongo = mongo;
        this.autoUserRepo = autoUserRepo;
        this.mongoDbFactory = mongoDbFactory;
        this.mongoTemplate = mongoTemplate;
        this.javers = javers;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Uses every "src_" collection present in the database at call time, so a newly added source
     * collection is included automatically.
     */
    public User createAggregateUserByFirstname(String firstname) {
        Set<String> collectionNames = mongoTemplate.getCollectionNames();
        return createAggregateUserByFirstname(getSourceCollections(collectionNames), firstname);
    }

    /**
     * This method will find the user with firstname given, and then attach source data to the user
     * <p>
     * Like this:
     * {
     * userName: <username>
     * firstname : firstname:
     * userSourceMap: {
     * ad : data from mongo
     * mailServer: {
     * <mail server - mongo data>
     * },
     * ...
     * }
     * }
     *
     * @param collectionList list of source collections of strings
     * @param firstname      value to match for user
     * @return aggregated user
     */
    @Override
    public User createAggregateUserByFirstname(List<String> collectionList, String firstname) {

        // The matching user supplies the id that the source documents are searched by.
        User user = autoUserRepo.findByFirstname(firstname);

        Map<String, Map> userSourceData = new HashMap<>();

        for (String collectionName : collectionList) {
            BasicDBObject searchuserid = new BasicDBObject("userid",user.getId());
            DBCollection collection = getCollection(collectionName);

            // Only the first document linked to the user is taken from each collection; further
            // linked documents are ignored.
            DBObject connectedDoc = collection.findOne(searchuserid);

            // Collections with no linked document get no entry in the map.
            if (connectedDoc != null) {
                Map mappedDoc = connectedDoc.toMap();
                // For collection "src_ad" the key becomes "ad".
                userSourceData.put(getInstanceName(collectionName), mappedDoc);
            }
        }
        user.setUserSourceMap(userSourceData);
        return user;
    }

    public DBCollection getCollection(String collectionName) {
        return mongoDbFactory.getDb().getCollection(collectionName);
    }

    public String getCollectionName(String instanceName) {
        return "src_" + instanceName;
    }

    public String getInstanceName(String collectionName) {
        // replace removes every "src_" occurrence, not only the prefix: "src_a_src_b" gives "a_b".
        // A null name is returned as null.
        return collectionName != null ? collectionName.replace("src_", "") : collectionName;
    }

    public void updateConnected(BasicDBObject searchQuery, String id, String collectionName) {
        DBCollection collection = getCollection(collectionName);

        BasicDBObject userlink = new BasicDBObject("userid", id);
        BasicDBObject linkToUser = new BasicDBObject("$set", userlink);
        // Sets userid on the first document matching searchQuery only, because multi is false, and
        // creates nothing when none match, because upsert is false.
        collection.update(searchQuery, linkToUser, false, false);
    }

    public List<String> getSourceCollections(Set<String> collectionNames) {

        List<String> sourceCollections = new ArrayList<>();
        for (String collectionName : collectionNames) {
            // Case-sensitive prefix test; the list keeps the iteration order of the given set.
            if (collectionName.startsWith("src_")) {
                sourceCollections.add(collectionName);
            }
        }
        return sourceCollections;
    }

    @Override
    public User populateConnected(User connectedUser) {
        log.info("populating connected");
        // Only the firstname of the passed user is used; the result is a newly loaded user, not
        // connectedUser.
        return createAggregateUserByFirstname(connectedUser.getFirstname());
    }
}
