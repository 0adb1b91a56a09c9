/*
 * Buffers raw monitor records and, once fifty have arrived, reduces them to one MonitorDataBeans
 * result that feeds a window of recent results. Callers add records through addData, whose true
 * return signals that a batch is ready. analysis then checks for a removed sensor, zeroes
 * out-of-range readings, aggregates each vital sign and hands the result to offerResult, which
 * fills missing fields from the window. getResult averages the window. The single shared instance
 * holds both the record list and the window, and clearData empties both.
 */
package com.talmevan.railways.manager;

import android.util.Log;

import com.talmevan.railways.MonitorDataBeans;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.LimitQueue;

import java.util.LinkedList;

public class DataHandleManager{
	
	private static final int ILLEGAL_NUM = 0;
	private static final int ANALYSIS_TRIGGER_NUM = 50;//每50条数据解析一次
	
	/**
	 * Raw records in arrival order. analysis reads only the first fifty, then clears the whole
	 * list, so any record past the fiftieth is dropped.
	 */
	private LinkedList<MonitorDataBeans> dataList = new LinkedList<MonitorDataBeans>();
	
	private static final String TAG = DataHandleManager.class.getSimpleName();
	/**
	 * volatile so that a thread seeing a non-null instance in the unlocked check of getInstance
	 * also sees it fully constructed.
	 */
	private static volatile DataHandleManager instance;
	
	private static final int RESULT_WINDOW_SIZE = 3;
	/**
	 * Recent batch results, created with capacity RESULT_WINDOW_SIZE. offerResult and getResult
	 * read every entry through get and size.
	 */
	private LimitQueue<MonitorDataBeans> resultQueue = new LimitQueue<MonitorDataBeans>(RESULT_WINDOW_SIZE);
	
	private DataHandleManager(){
	}
	
	public static DataHandleManager getInstance(){
		if (instance == null) {
			synchronized (DataHandleManager.class) {
				// Checked again under the lock because another thread may have created the
				// instance between the first check and taking the lock.
				if(instance == null){
					instance = new DataHandleManager();
				}
			}
		}
		return instance;
	}
	/**
	 * Appends one record and returns true once the list holds fifty or more. It does not analyse
	 * anything itself, and the list keeps growing until analysis or a clear method empties it.
	 */
	public synchronized boolean addData(MonitorDataBeans md){
		BLog.d(TAG, "dlist add = " + md.toSimpleString());
		dataList.add(md);
		if(dataList.size() >= ANALYSIS_TRIGGER_NUM){
			return true;
		}else{
			return false;
		}
	}
	public void analysis(){
		//analysis 50 data
		boolean isTakeOff = true;//判断是否取下传感器
		// Each array has exactly fifty slots. With fewer records the unused slots stay 0, and the
		// aggregators skip them just like filtered values.
		double[] temperatureDatas = new double[ANALYSIS_TRIGGER_NUM];
		int[] heartDatas = new int[ANALYSIS_TRIGGER_NUM];
		int[] diaDatas = new int[ANALYSIS_TRIGGER_NUM];
		int[] sysDatas = new int[ANALYSIS_TRIGGER_NUM];
		int[] spoDatas = new int[ANALYSIS_TRIGGER_NUM];
		int[] microDatas = new int[ANALYSIS_TRIGGER_NUM];
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i< dataList.size(); i++){
			if(i >= ANALYSIS_TRIGGER_NUM){
				break;
			}
			//pre data
			temperatureDatas[i] = dataList.get(i).getTemperature();
			heartDatas[i] = dataList.get(i).getHeartRate();
			spoDatas[i] = dataList.get(i).getSpo();
			microDatas[i] = dataList.get(i).getMicroCir();
			diaDatas[i] = dataList.get(i).getDiaPressure();
			sysDatas[i] = dataList.get(i).getSysPressure();
			//原始数据各项全部相同，视为传感器已取下
			if(isTakeOff){
				BLog.d(TAG, "judging take off.");
				String datas = dataList.get(i).getDatas();
				int start = datas.indexOf(",");
				String item = datas.substring(0, start);
				int end = -1;
				// Items are compared as strings with the first one. For "5,5,7" item is "5", then
				// "5" and "7" are read, and the loop stops at the mismatch. When no later comma
				// exists, indexOf gives -1 and end becomes the length, so the last item is still
				// read.
				while(start < datas.length()){
					end = datas.indexOf(",", start+1);
					if(end <= 0){//最后一个字符
						end = datas.length();
					}
					// Steps past the comma at start, so temp is the text between this comma and
					// the next.
					start++;
					String temp = datas.substring(start, end);
					if(!item.equals(temp)){
						BLog.d(TAG, "judge take off. take off = false");
						isTakeOff = false;
						break;
					}
					start = end;
				}
			}
			
			builder.append(dataList.get(i).getDatas());
			builder.append(",");
		}
		// Removes the trailing comma so the joined raw data ends with its last item.
		builder.deleteCharAt(builder.length()-1);
		if(isTakeOff){
			BLog.d(TAG, "take off !!!!");
			// Clears the result window too, so getResult has no result until the next valid one.
			clearData();
			return;
		}
		
		debug("spo data", spoDatas);
		debug("heartRate data", heartDatas);
		debug("microCir data", microDatas);
		debug("diaPressure data", diaDatas);
		debug("sysPressure data", sysDatas);
		// Runs before aggregation so out-of-range readings become 0, which handleHeartRateData
		// ignores as ILLEGAL_NUM and the maximum functions pass over.
		dataFilter(heartDatas, spoDatas, microDatas, diaDatas, sysDatas, temperatureDatas);
		
		debug("spo data filter", spoDatas);
		debug("heartRate data filter", heartDatas);
		debug("microCir data filter", microDatas);
		debug("diaPressure data filter", diaDatas);
		debug("sysPressure data filter", sysDatas);
		MonitorDataBeans result = new MonitorDataBeans();
		result.setDatas(builder.toString());
		// Temperature, SpO and micro circulation take the batch maximum, while heart rate and both
		// pressures take the middle-value average of handleHeartRateData.
		double temperature = handleTemperatureData(temperatureDatas);
		result.setTemperature(temperature);
		int heartRate = handleHeartRateData(heartDatas);
		result.setHeartRate(heartRate);
		int diaPressure = handleHeartRateData(diaDatas);
		result.setDiaPressure(diaPressure);
		int sysPressure = handleHeartRateData(sysDatas);
		result.setSysPressure(sysPressure);
		int spo = handleSpoDataNew(spoDatas);
		result.setSpo(spo);
		int microCir = handleSpoDataNew(microDatas);
		result.setMicroCir(microCir);
		BLog.d(TAG, "data analysis result : " + "temperature = "+temperature+" hr = "+heartRate+" dia = "+diaPressure+" sys = "+sysPressure+" spo = "+spo+" micro = "+microCir );
		offerResult(result);//offer result to result queue
		// Clears only after a result is made; the take-off path clears earlier through clearData.
		dataList.clear();
	}
	
	
	private double handleTemperatureData(double[] datas){
		// Starting at 0 means readings at or below 0, including filtered ones, never win, so an
		// all-zero batch gives 0.
		double max = 0;
		for(double d : datas){
			if(d > max){
				max = d;
			}
		}
		return max;
	}
	
	/**
	 * Builds a histogram of values 0..200, counts the distinct nonzero values, and takes a
	 * frequency-weighted average of the middle three of them when that count is odd, or the middle
	 * four when it is even. For 60, 62, 65, 70, 72 once each: kindNum is 5, num 3, index 2, so
	 * orders 2 to 4 give (62+65+70)/3 = 65. With one or two distinct values index is 1 and all of
	 * them are used, so count is never 0.
	 */
	private int handleHeartRateData(int[] datas){
		int[] buffer = new int[200+1];//buffer index为数据值
		int kindNum = 0;
		for(int i : datas){
			// Any value outside 0..200 makes the whole batch give 0. After dataFilter, heart rate
			// and both pressures are 0 or within 40..180, so this path cannot trigger from
			// analysis.
			if(i > 200 || i<0){
				Log.e(TAG, "heart rate data error!");
				return 0;
			}
			if((i!=ILLEGAL_NUM) &&(buffer[i] == 0)){//合法数据0-200
				kindNum++;
			}
			buffer[i]++;
		}
		if(kindNum == 0){
			return 0;
		}
		//取中间值,若种类值是奇数,取3个，若偶数取4个
		int num = 0;
		if (kindNum % 2 == 1) {
			num = 3;
		} else {
			num = 4;
		}
		int index = 0;//序
		if(kindNum < 3){
			index = 1;
		}else{
			//取索引
			index = (kindNum - 1) / 2;
		}
		int count = 0;
		int total = 0;
		int order = 0;
		// Starting at 1 keeps zeros out of the average. order numbers the distinct values in
		// ascending order from 1.
		for(int i = 1;i < buffer.length;i++){
			if(buffer[i] == 0){
				continue;
			}
			order ++;
			if(order >= index && order <= index+(num-1)){
				total += buffer[i] * i;
				count += buffer[i];
			}
		}
		return (total / count);//平均
	}
	/**
	 * Returns the largest reading, or 0 when every reading is 0 or below.
	 */
	private int handleSpoDataNew(int[] datas){
		int max = 0;
		for(int i : datas){
			if(max < i){
				max = i;
			}
		}
		return max;
	}
	private int handleSpoData(int[] datas){
		int[] buffer = new int[100+1];
		int kindNum = 0;
		for(int i : datas){
			if(i > 100 || i<0){
				Log.e(TAG, "spo data error!");
				return 0;
			}
			if((i!=ILLEGAL_NUM) && (buffer[i] == 0)){//spo合法数据0-100
				kindNum++;
			}
			buffer[i]++;
		}
		if(kindNum == 0){
			return 0;
		}
		int kind = 3;
		//数值最大的前三组数据
		int start = 100;
		int count = 0;
		int total = 0;
		if(kindNum > 3){
			while(buffer[start] == 0){
				start--;
			}
			start--;
		}//否则从后往前，取所有值
		while(start > 0 && kind > 0){
			if(buffer[start] == 0){
				start--;
				continue;
			}
			total += buffer[start] * start;
			count += buffer[start];
			start--;
			kind--;
		}
		return total / count;//平均
	}
	/**
	 * 50组数据去除噪声，超出范围的值置0
	 */
	private void dataFilter(int[] h, int[] s, int[] m, int[] dp, int[] sp, double[] temp){
		// Walks all fifty slots, and the bounds are inclusive: heart rate 42 and 160 stay, while
		// 41 and 161 become 0. SpO and micro circulation have only a lower bound.
		for(int i = 0; i<ANALYSIS_TRIGGER_NUM; i++){
			if(h[i] < 42 || h[i] > 160){
				h[i] = 0;
			}
			if(s[i] < 80){
				s[i] = 0;
			}
			if(m[i] < 40){
				m[i] = 0;
			}
			if(sp[i] < 70 || sp[i] > 180){
				sp[i] = 0;
			}
			if(dp[i] < 40 || dp[i] > 150){
				dp[i] = 0;
			}
			if(temp[i] > 40 || temp[i] <10){
				temp[i] = 0;
			}
		}
	}
	
	/**
	 * Drops pending records but keeps the result window, unlike clearData.
	 */
	public void clearDataList(){
		BLog.d(TAG, "clear datalist");
		dataList.clear();
	}
	
	/**
	 * Also empties the window, so the next result offerResult accepts refills it, and getResult
	 * returns null until then.
	 */
	public void clearData(){
		BLog.d(TAG, "clear datalist and resultQueue");
		dataList.clear();
		resultQueue.clear();
	}
	/**
	 * Integer fields are averaged with integer division. An empty window has no result: null.
	 */
	public MonitorDataBeans getResult() {
		MonitorDataBeans result = new MonitorDataBeans();
		double temp_sum = 0;
		int hearts_sum = 0;
		int spo_sum = 0;
		int dia_sum = 0;
		int sys_sum = 0;
		int micro_sum = 0;
		// Sums every field over the window. For example, heart rates 72, 75 and 76 sum to 223 and
		// average to 74.
		for(int i = 0; i<resultQueue.size(); i++){
			MonitorDataBeans mdb = resultQueue.get(i);
			temp_sum += mdb.getTemperature();
			hearts_sum += mdb.getHeartRate();
			spo_sum += mdb.getSpo();
			dia_sum += mdb.getDiaPressure();
			sys_sum += mdb.getSysPressure();
			micro_sum += mdb.getMicroCir();
		}
		BLog.d(TAG, "getResult " + "tempsum = "+ temp_sum +" heartSum = " + hearts_sum + " sposum = " + 
				spo_sum + " rqueue size = " + resultQueue.size() );
		if(resultQueue.size() > 0){
			result.setTemperature(temp_sum / resultQueue.size());
			result.setHeartRate(hearts_sum / resultQueue.size());
			result.setDiaPressure(dia_sum / resultQueue.size());
			result.setSysPressure(sys_sum / resultQueue.size());
			result.setSpo(spo_sum / resultQueue.size());
			result.setMicroCir(micro_sum / resultQueue.size());
			
			// Raw data comes only from the entry returned by getLast; it is not merged across the
			// window.
			result.setDatas(resultQueue.getLast().getDatas());
		}else{
			// no measured result in the window: none is made up
			return null;
		}
		BLog.d(TAG, "getResult result = "+result.toString());
		return result;
	}
	/**
	 * The first result fills every window slot with the same object, so later zero fields have a
	 * baseline; a first result without heart rate or SpO is dropped, as it gives none. After that,
	 * each zero field takes the window's mean.
	 */
	private void offerResult(MonitorDataBeans mdb){
		//若结果集为零，填充
		if(resultQueue.size() == 0){
			// Because the same object fills the window, the first getResult afterwards returns
			// exactly its values.
			if(mdb.getHeartRate() == 0 || mdb.getSpo() == 0){
				return;
			}
			BLog.d(TAG, "resultQueue size = 0! fill result queue. data: "+mdb.toSimpleString());
			int k = RESULT_WINDOW_SIZE;
			while(k-->0){
				BLog.d(TAG, "filling data");
				resultQueue.offer(mdb);
			}
			return;
		}
		//mdb的信息如果有0值，取队列值，填充
		if(resultQueue.size() != 0){
			// Temperature is a double, so anything within 0.01 of zero counts as missing and takes
			// the window mean.
			if(Math.abs(mdb.getTemperature() - 0) < 0.01){
				double mean = getQueueTemperatureSum()/resultQueue.size();
				mdb.setTemperature(mean);
			}
			if(mdb.getDiaPressure() == 0){
				// The int sum is divided by the size before it widens to double, so a sum of 130
				// over 3 entries gives 43, not 43.33.
				double mean = getQueueDiaSum()/resultQueue.size();
				mdb.setDiaPressure((int)mean);
			}
			if(mdb.getHeartRate() == 0){
				double mean = getQueueHrSum()/resultQueue.size();
				mdb.setHeartRate((int)mean);
			}
			if(mdb.getSysPressure() == 0){
				double mean = getQueueSysSum()/resultQueue.size();
				mdb.setSysPressure((int)mean);
			}
			if(mdb.getSpo() == 0){
				double mean = getQueueSpoSum()/resultQueue.size();
				mdb.setSpo((int)mean);
			}
			if(mdb.getMicroCir() == 0){
				double mean = getQueueMicroSum()/resultQueue.size();
				mdb.setMicroCir((int)mean);
			}
		}
		BLog.d(TAG, "offer in result queue. result = " + mdb.toString());
		resultQueue.offer(mdb);
	}
	/**
	 * Each of these sums walks every entry in the window; offerResult divides them by the window
	 * size.
	 */
	private double getQueueTemperatureSum(){
		double sum = 0;
		for(int k = 0; k<resultQueue.size(); k++){
			sum += resultQueue.get(k).getTemperature();
		}
		return sum;
	}
	private int getQueueSpoSum(){
		int sum = 0;
		for(int k = 0; k<resultQueue.size(); k++){
			sum += resultQueue.get(k).getSpo();
		}
		return sum;
	}
	private int getQueueHrSum(){
		int sum = 0;
		for(int k = 0; k<resultQueue.size(); k++){
			sum += resultQueue.get(k).getHeartRate();
		}
		return sum;
	}
	private int getQueueDiaSum(){
		int sum = 0;
		for(int k = 0; k<resultQueue.size(); k++){
			sum += resultQueue.get(k).getDiaPressure();
		}
		return sum;
	}
	private int getQueueSysSum(){
		int sum = 0;
		for(int k = 0; k<resultQueue.size(); k++){
			sum += resultQueue.get(k).getSysPressure();
		}
		return sum;
	}
	private int getQueueMicroSum(){
		int sum = 0;
		for(int k = 0; k<resultQueue.size(); k++){
			sum += resultQueue.get(k).getMicroCir();
		}
		return sum;
	}
	
	/**
	 * Joins the fifty values with commas and logs them at verbose level. The arrays are never
	 * empty, so the deleted last character is always a comma.
	 */
	private void debug(String msg, int[] datas){
		StringBuilder builder = new StringBuilder();
		for(int i : datas){
			builder.append(i);
			builder.append(",");
		}
		builder.deleteCharAt(builder.length()-1);
		BLog.v(TAG, msg +" = "+builder.toString());
	}
}
