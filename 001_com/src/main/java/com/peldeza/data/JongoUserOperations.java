package com.peldeza.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.peldeza.IgnoreDuringScan;
import com.peldeza.persistence.domain.User;
import com.peldeza.stepsdsl.PipelineException;
import com.peldeza.stepsdsl.UserFragmentNubbin;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.jongo.Aggregate;
import org.jongo.Distinct;
import org.jongo.Find;
import org.jongo.FindOne;
import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.MongoCursor;
import org.jongo.marshall.jackson.JacksonMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Left out of component scanning; MongoJongoAutoConfiguration builds this bean with its own client
 * and database name.
 */
@Controller
@IgnoreDuringScan
public class JongoUserOperations implements UserOperations {
    private static final Logger log = LoggerFactory.getLogger(JongoUserOperations.class);

    private Mongo mongo;
    private Jongo jongo;
    private String databaseName;
    private MongoCollection userFragmentJongoMongoCollection;

    @Autowired
    public JongoUserOperations(Mongo mongo) {
        log.info("creating JongoUserOperations with mongo");
        this.mongo = mongo;
    }

    public JongoUserOperations() {
        log.info("creating JongoUserOperations with no-args");
    }


    public MongoCollection getUsers() {
        Jongo jongo = getJongo(databaseName);
        return jongo.getCollection("user");
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        log.info("creating new userFragment collection");
        log.info("         new userFragment collection created");
    }

    private MongoCollection createUserFragmentCollection(String databaseName) {
        Jongo jongo = getJongo(databaseName);

        MongoCollection collection = jongo.getCollection("userFragment");
        if (log.isDebugEnabled()) {
            log.debug("using Jongo database/collection: " + databaseName + " " + collection.getName());
        }
        return  collection;
    }

    /**
     * The first call builds the Jongo instance and keeps it. Later calls return it and do not use
     * the databaseName they are given. The mapper registers the Joda module and auto-detects
     * getters.
     */
    private Jongo getJongo(String databaseName) {
        if (jongo == null) {
            long start = System.currentTimeMillis();
            log.debug("Jongo connecting to " + databaseName);
            DB db = mongo.getDB(databaseName);
            jongo = new Jongo(db,
                              new JacksonMapper.Builder().registerModule(new JodaModule())
                                                         // Spring Data stores Joda dates as BSON dates, which reach Jackson as embedded Dates
                                                         .registerModule(new SimpleModule().addDeserializer(DateTime.class, new StdDeserializer<DateTime>(DateTime.class) {
                                                             @Override
                                                             public DateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                                                                 Object date = p.getEmbeddedObject();
                                                                 return new DateTime(date != null ? date : p.getValueAsLong());
                                                             }
                                                         }))
                                                         .enable(MapperFeature.AUTO_DETECT_GETTERS)
                                                         .build()
            );
            log.info("Jongo created in {} ms",System.currentTimeMillis()-start);
        }
        return jongo;
    }

    /**
     * Builds a new collection handle on every call and keeps the latest one in the field.
     */
    public MongoCollection getUserFragmentJongoMongoCollection() {
        userFragmentJongoMongoCollection = createUserFragmentCollection(databaseName);
        return userFragmentJongoMongoCollection;
    }

    /**
     * Builds the $project stage of the aggregation pipeline so each attached source collection
     * is kept in its own entry of userSourceMap instead of being merged at top level.
     * <p>
     * Something like this:
     *  {$project: { userSourceMap: {
     MInstanceX: '$MInstanceX',
     MInstanceY: '$MInstanceY'
     }, firstname:1 }}
     <p>
     note, that user spring repository user interface does NOT know what to do with the contents of userSourceMap,
     so the user returned from this query must be handled by custom code
     *
     * @param collectionList names of the source collections looked up in the pipeline
     * @return the $project stage as a Jongo query string
     */
    String computeProject(List<String> collectionList) {
        StringBuilder sb = new StringBuilder();
        sb.append("{$project: { userSourceMap: {");

        //  MInstanceX: '$MInstanceX', MInstanceY: '$MInstanceY' }

        for (int i = 0; i < collectionList.size(); i++) {
            String collectionName = collectionList.get(i);
            sb.append(" M").append(collectionName)
              .append(": ")
              .append("'$M")
              .append(collectionName)
              .append("'");
            if (i < collectionList.size() - 1) {
                sb.append(",");
            }
        }
        // Only _id, which $project keeps by default, and the fields listed here reach the mapped
        // User.
        sb.append(" },firstname:1,lastModifiedDate:1,lastModifedBy:1,lastname:1}}");
        return sb.toString();
    }

    public WriteResult save(User user) {
        return getUsers().save(user);
    }
    public FindOne findOne(String filter) {
        return getUsers().findOne(filter);
    }

    public FindOne findOneUserFragment(String jongoSearchString) {
        return createUserFragmentCollection(databaseName).findOne(jongoSearchString);
    }


    public List<UserFragmentNubbin> findAllUserFragments(String jongoSearch) throws PipelineException {
        MongoCollection mongoCollection = createUserFragmentCollection(databaseName);

        Find find = mongoCollection.find(jongoSearch);
        // try-with-resources closes the cursor even when iteration fails. An IOException from
        // closing is rethrown as PipelineException.
        try (MongoCursor<UserFragmentNubbin> userFragmentMongoCursor = find.as(UserFragmentNubbin.class)) {
            List<UserFragmentNubbin> userFragments = new ArrayList<>();
            for (UserFragmentNubbin userFragment : userFragmentMongoCursor) {
                userFragments.add(userFragment);
            }
            log.info("{} userFragments found from {}",userFragments.size(),jongoSearch);
            return userFragments;
        } catch (IOException e) {
            throw new PipelineException("Cannot complete search",e);
        }
    }

    /**
     * Returns the distinct instanceName values across all user fragments.
     */
    public Set<String> countDistinctUserFragments() {
        Distinct distinctResult = createUserFragmentCollection(databaseName).distinct("instanceName");
        List distinctList = distinctResult.as(List.class);
        return new HashSet<>(distinctList);
    }

    public Aggregate aggregate(String aggregateExpression) {
        return getUsers().aggregate(aggregateExpression);

    }

    @Override
    public User createAggregateUserByFirstname(List<String> collectionList, String firstname) {
        // firstname is bound as a query parameter, not concatenated into the query text
        Aggregate myagg = getUsers().aggregate(

                "{$match : " + "{'firstname': #} }", firstname)
                // the src_ documents' userid is the user's id as a String (DBDriverUserOperations.updateConnected), _id an ObjectId
                .and("{$addFields: {idString: {$convert: {input: '$_id', to: 'string'}}}}");

        // For each source collection, $lookup gathers documents whose userid equals the user's id
        // into array "M" + name. $unwind flattens that array but keeps users with no match. $limit
        // 1 then keeps a single document, so several linked documents do not multiply the results.
        for (String collectionName : collectionList) {
            myagg.and(
                    "{$lookup: { from: '" + collectionName + "', localField: 'idString', " +
                    "foreignField: " +
                    "'userid', as: 'M" +
                    collectionName +
                    "'}}").and(
                    "{$unwind: { path: '$M" + collectionName + "'," + "preserveNullAndEmptyArrays: true}}")
                 .and("{$limit: 1}");
        }

        String projectString = computeProject(collectionList);
        Aggregate.ResultsIterator<User> userResultsIterator = myagg.and(projectString)

                                                                   .as(User.class);
        // Only the first result is returned; the others are just counted for the warning. Returns
        // null when nothing matched.
        User retUser = null;
        int count=0;
        for (User user : userResultsIterator) {
            if (retUser==null) {
                retUser = user;
            }
            count++;
        }
        if (count > 1) {
            log.warn("More than one user aggregated for firstname {}. [id={}]", firstname, retUser.getId());
        }
        if (count < 1){
            log.debug("no aggregate user created for firstname {}", firstname);
        }
        return retUser;
    }

    @Override
    public User populateConnected(User connectedUser) {
        return null;
    }

}
