/*
 * Converts string codes into the car enums, and converts car state back into strings and React
 * Native maps. The lookups for park-out direction, car sensor and parking client status return
 * null for an unknown code. getBleDistanceValue turns a distance into a code, and
 * getRNSensorStatus splits a per-sensor status map into fixed left and right groups. The static
 * block fills the lookup map and both sensor lists once, on first use of the class.
 */
package com.selnonor.ble;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.selnonor.ble.car.CarSensor;
import com.selnonor.ble.car.ParkOutDirection;
import com.selnonor.ble.car.ParkingClientStatus;
import com.selnonor.ble.car.SensorStatus;
import com.selnonor.ble.protocol.receive.DistanceNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RNVariableTransformer {

    private RNVariableTransformer() {
    }

    private static Map<String, ParkOutDirection> parkOutDirectionMap;

    /**
     * The order of these lists fixes the order of entries in the "left" and "right" arrays built
     * by getRNSensorStatus.
     */
    private static final List<CarSensor> LEFT_CAR_SENSORS;

    private static final List<CarSensor> RIGHT_CAR_SENSORS;

    static {
        parkOutDirectionMap = new HashMap<>();
        parkOutDirectionMap.put("1", ParkOutDirection.CROSS_LEFT);
        parkOutDirectionMap.put("2", ParkOutDirection.PARALLEL_LEFT);
        parkOutDirectionMap.put("3", ParkOutDirection.FRONT);
        parkOutDirectionMap.put("4", ParkOutDirection.CROSS_RIGHT);
        parkOutDirectionMap.put("5", ParkOutDirection.PARALLEL_RIGHT);
        parkOutDirectionMap.put("6", ParkOutDirection.REAR);

        LEFT_CAR_SENSORS = new ArrayList<>();
        RIGHT_CAR_SENSORS = new ArrayList<>();
        LEFT_CAR_SENSORS.add(CarSensor.LOCK);
        LEFT_CAR_SENSORS.add(CarSensor.LIGHT);
        LEFT_CAR_SENSORS.add(CarSensor.WINDOW);
        LEFT_CAR_SENSORS.add(CarSensor.TRUNK);

        RIGHT_CAR_SENSORS.add(CarSensor.ENGINE);
        RIGHT_CAR_SENSORS.add(CarSensor.AIR_CONDITIONER);
        RIGHT_CAR_SENSORS.add(CarSensor.SUNROOF);
        RIGHT_CAR_SENSORS.add(CarSensor.CAR_SEARCHING);
    }

    /**
     * An unknown or null code finds no entry and returns null; e.g. "7" gives null.
     */
    public static ParkOutDirection getParkOutDirection(String value) {
        return parkOutDirectionMap.get(value);
    }

    public static CarSensor getCarSensor(String value) {
        CarSensor carSensor;
        // Switching on a null string throws NullPointerException, and an unknown name returns
        // null. "SKYLIGHT", "AIR" and "SEARCH" map to SUNROOF, AIR_CONDITIONER and CAR_SEARCHING.
        switch (value) {
            case "ENGINE":
                carSensor = CarSensor.ENGINE;
                break;
            case "SKYLIGHT":
                carSensor = CarSensor.SUNROOF;
                break;
            case "AIR":
                carSensor = CarSensor.AIR_CONDITIONER;
                break;
            case "LIGHT":
                carSensor = CarSensor.LIGHT;
                break;
            case "LOCK":
                carSensor = CarSensor.LOCK;
                break;
            case "TRUNK":
                carSensor = CarSensor.TRUNK;
                break;
            case "SEARCH":
                carSensor = CarSensor.CAR_SEARCHING;
                break;
            case "WINDOW":
                carSensor = CarSensor.WINDOW;
                break;
            default:
                carSensor = null;
        }
        return carSensor;
    }

    public static ParkingClientStatus getParkingClientStatus(String value) {
        ParkingClientStatus parkingClientStatus;
        // Any code other than "0", "1" or "2" returns null; a null code throws
        // NullPointerException.
        switch (value) {
            case "0":
                parkingClientStatus = ParkingClientStatus.INACTIVE;
                break;
            case "1":
                parkingClientStatus = ParkingClientStatus.READY;
               break;
            case "2":
                parkingClientStatus = ParkingClientStatus.ACTIVE;
               break;
            default:
                parkingClientStatus = null;
        }
        return parkingClientStatus;
    }

    public static String getBleDistanceValue(DistanceNotification.BleDistance distance) {
        String value;
        // The codes do not follow enum order: FAR gives "3", and every constant without its own
        // case reports as "2". A null distance throws NullPointerException.
        switch (distance) {
            case IN_THE_CAR:
                value = "0";
                 break;
            case CLOSE:
                value = "1";
                break;
            case FAR:
                value = "3";
                break;
            default:
                value = "2";
                break;
        }
        return value;
    }

    /**
     * sensorStatusMap needs an entry for each of the eight listed sensors; for a missing one get()
     * returns null and isOn() throws NullPointerException.
     */
    public static WritableMap getRNSensorStatus(Map<CarSensor, SensorStatus> sensorStatusMap) {
        WritableArray leftArray = Arguments.createArray();
        WritableMap leftMap;
        for (CarSensor carSensor : LEFT_CAR_SENSORS) {
            leftMap = Arguments.createMap();
            leftMap.putString("key", carSensor.getName());
            // Each entry has the form {"key": sensor name, "status": "1" or "0"}; e.g. if LOCK is
            // on, the first element of the left array has status "1".
            leftMap.putString("status", sensorStatusMap.get(carSensor).isOn()?"1":"0");
            leftArray.pushMap(leftMap);
        }
        WritableArray rightArray = Arguments.createArray();
        WritableMap rightMap;
        for (CarSensor carSensor : RIGHT_CAR_SENSORS) {
            rightMap = Arguments.createMap();
            rightMap.putString("key", carSensor.getName());
            rightMap.putString("status", sensorStatusMap.get(carSensor).isOn()?"1":"0");
            rightArray.pushMap(rightMap);
        }

        WritableMap map = Arguments.createMap();
        map.putArray("left", leftArray);
        map.putArray("right", rightArray);
        return map;
    }
}
