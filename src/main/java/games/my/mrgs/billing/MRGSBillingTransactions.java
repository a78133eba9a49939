package games.my.mrgs.billing;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

/**
 * Keeps the transaction and user pairs already sent, persisted as encoded JSON so duplicates
 * survive restarts.
 */
class MRGSBillingTransactions {
    private MRGSList sentTransactions;
    private final Object transactionsLock = new Object();

    public MRGSBillingTransactions() {
        //read transactions
        Optional<MRGSList> opt = loadTransactionsList();
        // A missing or unreadable file starts an empty list, so the field is never null after
        // construction.
        sentTransactions = opt.isPresent() ?  opt.get() : new MRGSList();
    }

    /**
     * transactions file path
     * @return path of the transactions file in pasteboard
     */

    public String getTransactionsdPath(){
        //path
        StringBuilder path = new StringBuilder();
        //pasteboard path
        path.append(MRGSFileManager.getPastboardPath());

        // The file name is appended directly, so the pasteboard path must already end with a
        // separator.
        path.append("transactions.dat");
        return path.toString();
    }

    /**
     * Check if transaction is stored as sent
     * @param transactionId transaction id
     * @param userId user Id
     * @return true if has sent, false otherwise
     */

    public boolean isTransactionSent(String transactionId, String userId){

        // A pair with an empty id or user is never reported as sent.
        if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)){
           return false;
        }

        //check concurrency
        synchronized(this.transactionsLock) {
            //check if not loaded yet
            if (sentTransactions == null || sentTransactions.size() == 0){
                //read transactions
                Optional<MRGSList> opt = loadTransactionsList();
                // An empty list is reloaded from disk each call, so until something is saved every
                // check rereads the file.
                sentTransactions = opt.isPresent() ?  opt.get() : new MRGSList();
            }


            // The check relies on map equality, so the keys and values must match exactly those
            // written by saveTransaction.
            MRGSMap transactionObj = new MRGSMap();
            transactionObj.addObject("transaction", transactionId);
            transactionObj.addObject("userId", userId);

            return sentTransactions.contains(transactionObj);

        }


    }

    /**
     * load transactions from file
     * @return list of transactions or empty
     */
    public Optional<MRGSList> loadTransactionsList(){

        MRGSLog.function();

        byte[] data = MRGSFileManager.readFile(getTransactionsdPath());

        // A missing file is not an error; it means nothing was sent yet.
        if (data == null) return Optional.empty();

        // The file is stored encoded with the pasteboard key; the same key must be used in
        // saveTransactionsList or reading fails.
        byte[] decodestr = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        if (decodestr == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }

        String str = new String(decodestr,Charset.forName("utf-8"));

        MRGSList skuList = MRGSJson.listWithString(str);

        // Malformed JSON yields an empty result rather than an exception.
        return Optional.ofNullable(skuList);

    }

    /**
     * save transaction to file, put in transaction list
     * @param transactionId transaction id
     * @param userId user Id
     */
    public void saveTransaction(String transactionId, String userId){

        MRGSLog.function();

        // An empty user id is still stored, but such an entry can never match isTransactionSent.
        if (MRGSStringUtils.isEmpty(transactionId)) return;

        //check concurrency
        synchronized (transactionsLock) {
            MRGSMap map = new MRGSMap();
            map.addObject("transaction", transactionId);
            map.addObject("userId", userId);

            // The whole list is rewritten on every save while the lock is held, so the file always
            // holds the full list.
            sentTransactions.add(map);

            //save
            saveTransactionsList(sentTransactions);
        }

    }

    /**
     * save transactions list to file
     * @param list transactions list
     */

    public void saveTransactionsList(MRGSList list){

        MRGSLog.function();

        String jsonstr = null;

        // An empty list is never written, so clearing the list leaves the old file in place.
        if (list == null || list.size() == 0) return;

        jsonstr = MRGSJson.stringWithList(list);

        //encode string & save
        byte[] encodestr = MRGS.encode(jsonstr.getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        MRGSFileManager.writeFile(encodestr, getTransactionsdPath());

    }


}
