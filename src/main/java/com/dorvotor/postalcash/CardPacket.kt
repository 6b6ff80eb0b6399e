package com.dorvotor.postalcash
